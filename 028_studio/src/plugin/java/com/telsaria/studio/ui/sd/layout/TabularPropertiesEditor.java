/*
 * Shows one editable field for each property of the component currently selected in the screen
 * designer, and writes edits back through the PropertyChangeManager. setComponent clears the
 * per-property maps and then rebuilds the main two-column grid. To do that it sorts every known
 * property by position index and caption, keeps the ones valid for the component, platform version
 * and screen type, and builds a widget for each with createField. Each field gets a FieldListener
 * that pushes its value to the change manager, refreshes inheritance styling and marks the layout
 * dirty; changes made elsewhere come back through componentPropertyChange. The four grid placement
 * fields are built once in the constructor and survive every component switch, so only their
 * values are refreshed. Renaming a component id also rewrites references to it held by other
 * components of the same root window.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ScreenType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.autocomplete.JpqlSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggestion;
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
import com.telsaria.studio.ui.sd.layout.components.ModelField;
import com.telsaria.studio.ui.sd.layout.components.ResourceField;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.components.htmltemplate.HtmlTemplateField;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.BrowserFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.SizeProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataContainerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RootClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StringModelComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.XmlTagComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ResourceEditor;
import com.telsaria.studio.ui.util.Allow;
import com.telsaria.studio.ui.util.Model;
import com.telsaria.studio.ui.util.Sandbox;
import com.telsaria.studio.ui.util.SimpleStringModel;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.util.PsiNavigateUtil;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

public class TabularPropertiesEditor extends VerticalLayout implements PropertyChangeManager.ComponentPropertyListener {

    /**
     * Container property id that holds each combo box item's caption. createField, its new-item
     * handler and the initial-value code all read or write item captions through it.
     */
    public static final String OPTIONS_PROP_ID = "Name";
    private static final String STYLENAME = "property-editor";
    /**
     * Shared by the two cross-field validators that stop an Image from having both an image
     * property and a resource.
     */
    private static final String IMAGE_VALIDATION_MESSAGE = "Setting both property and resource is not allowed";

    /**
     * The component being edited. It is null while the constructor builds the grid placement
     * fields, which is why createField checks it before reading values or editability.
     */
    Component component;
    Project project;
    StudioProject studioProject;
    EditorTools tools;
    InheritanceManager inheritanceManager;
    PropertyChangeManager changeManager;
    /**
     * Each shown property mapped to its field. The cross-field validators, componentPropertyChange
     * and the otherPropertyChanged broadcast in createField all look fields up here. Entries for
     * gridRowProps are kept across component switches by clearMap.
     */
    protected Map<ComponentProperty, Field> propertyToFieldMap = new HashMap<>();
    /**
     * Records the FieldListener attached to each property's field. It is cleared together with
     * propertyToFieldMap when the component changes.
     */
    private Map<ComponentProperty, FieldListener> propertyToFieldListenerMap = new HashMap<>();

    /**
     * Last known component id. Both ID listeners compare new values against it to ignore no-op
     * changes; the ID branch of createField sets it and FieldListener advances it.
     */
    Object prevIdValue;
    Logger log = LoggerFactory.getLogger(this.getClass());
    private GridLayout gridRowPropLayout;
    private GridLayout fieldsLayout;
    /**
     * Grid placement properties shown in their own compact grid above the main list.
     * createPropertiesContainer skips them, and clearMap keeps their map entries because their
     * fields are created only once.
     */
    final List<ComponentProperty> gridRowProps = Arrays.asList(
            GuiComponentProperties.GRID_ROW,
            GuiComponentProperties.GRID_COLUMN,
            GuiComponentProperties.GRID_ROWSPAN,
            GuiComponentProperties.GRID_COLSPAN
    );

    /**
     * Source of JPQL completions for the data source query editor, used by DsQuerySuggester.
     */
    final JpqlSuggestionFactory jpqlSuggestionFactory;

    /**
     * tools and inheritanceManager are assigned before the grid placement fields are built,
     * because createField may read tools. changeManager is assigned afterwards, which works
     * because the listeners only use it once a value changes.
     */
    public TabularPropertiesEditor(Project project, EditorTools tools, InheritanceManager inheritanceManager,
                                   PropertyChangeManager changeManager) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.jpqlSuggestionFactory = JpqlSuggestionFactory.getInstance(project);
        // The editor is full width, and its height follows its content.
        addStyleName(STYLENAME);
        setSpacing(true);
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        setHeightUndefined();

        this.tools = tools;
        this.inheritanceManager = inheritanceManager;
        // The grid placement layout is added to this vertical layout before the main grid, so it
        // appears above the property list.
        createGridRowPropLayot();
        createPropsLayout();
        this.changeManager = changeManager;
        // Registering here lets model changes made elsewhere update the matching field through
        // componentPropertyChange.
        this.changeManager.addListener(this);
    }

    /**
     * Every field caption and label text comes from the property's own caption.
     */
    private static String getPropertyName(ComponentProperty property) {
        return property.getPropertyCaption();
    }

    /**
     * Decides whether a property is offered on the project's platform version. The first group
     * needs 7.0 or later and the second needs 7.1 or later. FIELD_VALIDATOR is shown only below
     * 7.1, so exactly one of FIELD_VALIDATOR and FIELD_VALIDATORS appears. META_CLASS_PROPERTY is
     * gated only for tables, and a TokenList's PROPERTY also requires a new-type screen. Any other
     * property passes.
     */
    private boolean checkVersion(ComponentProperty property) {
        if (property == GuiComponentProperties.SCROLL_CONTENT_MIN_WIDTH || property == GuiComponentProperties.SCROLL_CONTENT_MIN_HEIGHT
                || property == GuiComponentProperties.SCROLL_CONTENT_MAX_WIDTH || property == GuiComponentProperties.SCROLL_CONTENT_MAX_HEIGHT
                || property == GuiComponentProperties.SCROLL_CONTENT_WIDTH || property == GuiComponentProperties.SCROLL_CONTENT_HEIGHT
                || property == GuiComponentProperties.LAYOUT_MIN_WIDTH || property == GuiComponentProperties.LAYOUT_MAX_WIDTH
                || property == GuiComponentProperties.LAYOUT_MIN_HEIGHT || property == GuiComponentProperties.LAYOUT_MAX_HEIGHT
                || property == GuiComponentProperties.TREE_HIERARCHY_PROPERTY || property == GuiComponentProperties.DATA_LOADER_CHOOSER
                || property == GuiComponentProperties.MASKED_FIELD_DATATYPE || property == GuiComponentProperties.DATE_FIELD_DATATYPE
                || property == GuiComponentProperties.TIME_FIELD_DATATYPE || property == GuiComponentProperties.LAYOUT_HEIGHT
                || property == GuiComponentProperties.LAYOUT_WIDTH) {
            return PlatformVersion.platform_7_0_plus(project);

        } else if (property == GuiComponentProperties.BROWSER_FRAME_ALLOWS
                || property == GuiComponentProperties.BROWSER_FRAME_SANDBOX
                || property == GuiComponentProperties.BROWSER_FRAME_REFERRER_POLICY
                || property == GuiComponentProperties.BROWSER_FRAME_SRC_DOC
                || property == GuiComponentProperties.BROWSER_FRAME_SRC_DOC_FILE
                || property == GuiComponentProperties.DATA_GRID_EDITOR_CROSS_FIELD_VALIDATE
                || property == GuiComponentProperties.FIELD_VALIDATORS
                || (component instanceof AbstractTable && property == GuiComponentProperties.META_CLASS_PROPERTY)) {
            return PlatformVersion.platform_7_1_plus(project);

        } else if (property == GuiComponentProperties.FIELD_VALIDATOR) {
            return !PlatformVersion.platform_7_1_plus(project);

        } else if (property == GuiComponentProperties.PROPERTY && component instanceof TokenList) {
            return tools.getScreen().getType().isNew() && PlatformVersion.platform_7_0_plus(project);
        }
        return true;
    }

    /**
     * True unless the component is one of the six listed button or link types. A null component
     * also gives true, because instanceof is false for null.
     */
    private boolean isNewIconComponent() {
        return !(component instanceof PopupButton) && !(component instanceof TableButton) && !(component instanceof LogoutButton)
                && !(component instanceof Button) && !(component instanceof NewWindowButton) && !(component instanceof Link);
    }

    /**
     * Fills the freshly emptied main grid. The Add Field button goes in first so it takes the top
     * row, and the grid placement block is shown only when GRID_ROW applies to the component. Its
     * values are then refreshed.
     */
    private void createPropertiesContainer() {

        initAddFieldBtnInForm();

        final Set<ComponentProperty> spgp = new HashSet<>(gridRowProps);
        gridRowPropLayout.setVisible(GuiComponentProperties.GRID_ROW.isValid(component));
        initGridRowPropLayout();

        // Sorting a copy leaves the shared property list untouched. Properties are ordered by
        // position index first, so index 1 comes before index 5 whatever their captions; only
        // equal indexes fall back to comparing captions.
        List<ComponentProperty> props = new ArrayList<>(ComponentProperties.getProperties());
        props.sort((p1, p2) -> {
            int positionCompare = Integer.compare(p1.getPositionIndex(), p2.getPositionIndex());
            if (positionCompare != 0) {
                return positionCompare;
            } else {
                return StudioUtils.compare(getPropertyName(p1), getPropertyName(p2), false);
            }
        });

        for (ComponentProperty property : props) {
            // A property is shown only if it is not a grid placement property, applies to this
            // component, passes the version check and is neither deprecated nor hidden for this
            // screen type.
            if (!spgp.contains(property) && property.isValid(component) && checkVersion(property)) {

                if (!isDeprecatedProperty(property) && !doNotShowOnPropertiesTab(property)) {
                    Field field = addPropertyToGrid(property, fieldsLayout);
                    propertyToFieldMap.put(property, field);
                }

            }
        }
    }

    /**
     * Forms and form columns get a full-width Add Field button that opens a dialog to add a field
     * to that container.
     */
    private void initAddFieldBtnInForm() {
        if (component instanceof ComponentContainer && (component instanceof Form || component instanceof FormColumn)) {

            com.vaadin.ui.Button addBtn = new StudioButton("Add Field");
            addBtn.setImmediate(true);
            addBtn.setSizeFull();
            addBtn.addClickListener((ClickListener & Serializable) event -> {
                AddFieldToFormDialog dialog = new AddFieldToFormDialog(project, tools);
                dialog.showDialog((ComponentContainer) component);
            });

            // Adding at explicit coordinates needs the area to lie inside the grid, so a row is
            // added first when the cursor sits past the last one.
            int cursorY = fieldsLayout.getCursorY();
            if (cursorY >= fieldsLayout.getRows()) {
                fieldsLayout.setRows(cursorY + 1);//Add new row and check for keeping grid row consistent
            }
            // Spans both columns, 0 and 1, of the row the cursor is on.
            fieldsLayout.addComponent(addBtn, 0, cursorY, 1, cursorY);
        }
    }

    /**
     * Returns null for any property that is not shown for the current component.
     */
    @Nullable
    public Field getField(ComponentProperty prop) {
        return propertyToFieldMap.get(prop);
    }

    /**
     * Reuses the four grid placement fields created in the constructor. They are found through
     * propertyToFieldMap because createField registered them and clearMap never removes them.
     */
    private void initGridRowPropLayout() {
        if (gridRowPropLayout.isVisible()) {
            for (ComponentProperty componentProperty : gridRowProps) {
                Field field = propertyToFieldMap.get(componentProperty);
                // Read-only is lifted first so the new component's value can be written, then
                // restored from that component's editability.
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, componentProperty.getValue(component));
                // The read-only flag is re-checked against the newly selected component.
                if (component != null) {
                    field.setReadOnly(!UiHelper.canEditComponent(component));
                }
                // The inheritance style is recomputed because the styles left on these reused
                // fields belong to the previous component.
                updateFieldInheritanceStyle(field, componentProperty);
            }
        }
    }

    /**
     * Two columns: caption labels in column 0, and fields in column 1, which takes all remaining
     * width through its expand ratio. Rows are added as properties are placed.
     */
    private void createPropsLayout() {
        fieldsLayout = new GridLayout(2, 1);
        fieldsLayout.setHideEmptyRowsAndColumns(true);
        fieldsLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        fieldsLayout.setStyleName("properties-tab");
        fieldsLayout.setMargin(true);
        fieldsLayout.setSpacing(true);
        fieldsLayout.setColumnExpandRatio(1, 1.0f);
        addComponent(fieldsLayout);
    }

    /**
     * A 4 x 2 grid of label, field, label, field. The four properties fill its eight cells in
     * order: row and column on the first line, rowspan and colspan on the second. Columns 1 and 3
     * hold the fields and share the spare width.
     */
    private void createGridRowPropLayot() {
        gridRowPropLayout = new GridLayout(4, 2);
        gridRowPropLayout.setHideEmptyRowsAndColumns(true);
        gridRowPropLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridRowPropLayout.setMargin(true);
        gridRowPropLayout.setSpacing(true);
        gridRowPropLayout.setColumnExpandRatio(1, 1.0f);
        gridRowPropLayout.setColumnExpandRatio(3, 1.0f);
        addComponent(gridRowPropLayout);

        for (ComponentProperty property : gridRowProps) {
            // component is still null here, so these fields get no value and no editability check
            // until initGridRowPropLayout runs after a component is set.
            Field field = createField(property);
            field.setWidth(100, Sizeable.Unit.PERCENTAGE);

            Label captionLabel = new Label(field.getCaption());
            captionLabel.setWidthUndefined();
            gridRowPropLayout.addComponent(captionLabel);
            gridRowPropLayout.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);

            // the caption is shown by the separate label
            field.setCaption(null);
            gridRowPropLayout.addComponent(field);
        }
    }

    /**
     * Places one property on a row of the main grid. The caption moves into a separate label
     * inside a 30px wrapper so it is vertically centred, and the field sits right-aligned beside
     * it. The query editor instead gets no label and spans both columns.
     */
    private Field addPropertyToGrid(ComponentProperty property, GridLayout layout) {
        Field field = createField(property);

        if (property != NoGuiComponentProperties.DS_QUERY) {
            Label captionLabel = new Label(field.getCaption());
            captionLabel.setWidthUndefined();
            HorizontalLayout wrapper = new HorizontalLayout();
            wrapper.setHeight("30px");
            wrapper.addComponent(captionLabel);
            wrapper.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);
            layout.addComponent(wrapper);
            layout.setComponentAlignment(wrapper, Alignment.MIDDLE_LEFT);
        }

        // The caption is cleared only after createField has finished, so the required-error text
        // built in checkRequired still includes it.
        field.setCaption(null);
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);

        if (property == NoGuiComponentProperties.DS_QUERY) {
            int cursorX = layout.getCursorX();
            int cursorY = layout.getCursorY();
            if (layout.getCursorY() >= layout.getRows()) {
                layout.setRows(layout.getCursorY() + 1);//Add new row and check for keeping grid row consistent
            }

            // cursorX++ is evaluated left to right, so with the cursor at column 0 the area runs
            // from (0, y) to (1, y) and the editor covers the whole row.
            layout.addComponent(field, cursorX++, cursorY, cursorX, cursorY);
        } else {
            layout.addComponent(field);
            layout.setComponentAlignment(field, Alignment.MIDDLE_RIGHT);
        }

        // Moves the cursor to column 0 of the next row so the next property starts on its own
        // line.
        layout.newLine();
        return field;
    }

    /**
     * FORMATTER is hidden only for text fields; for other components it is shown as usual.
     */
    private boolean isDeprecatedProperty(ComponentProperty property) {
        if (component instanceof TextField) {
            if (GuiComponentProperties.FORMATTER == property) {
                return true;
            }
        }

        return false;
    }

    /**
     * Switching component discards the previous component's fields, except the grid placement
     * ones, and rebuilds the list. prevIdValue is reset when the ID field is recreated.
     */
    public void setComponent(Component component) {
        this.component = component;
        clearMap(propertyToFieldListenerMap);
        clearMap(propertyToFieldMap);
        refresh();
    }

    /**
     * Collects keys first and removes them afterwards, because removing from a HashMap while
     * iterating its keySet would throw ConcurrentModificationException. Grid placement keys are
     * kept because those fields are never rebuilt.
     */
    public void clearMap(Map<ComponentProperty, ?> map) {
        List<ComponentProperty> toRemove = new ArrayList<>();
        for (ComponentProperty key : map.keySet()) {
            if (!gridRowProps.contains(key)) {
                toRemove.add(key);
            }
        }
        for (ComponentProperty property : toRemove) {
            map.remove(property);
        }
    }

    /**
     * Returns true for properties hidden from this tab. Data source properties, lookup component
     * and root window class are hidden in new screens and fragments, and data container properties
     * in old screens. A fragment root hides its root window class, and several kinds are always
     * hidden: has-loader, extends, XML-backed, unknown, condition and filter.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty property) {
        Screen screen = tools.getScreen();
        ScreenType screenType = screen.getType();

        if ((property instanceof DatasourceComponentProperty ||
                property == NoGuiComponentProperties.LOOKUP_COMPONENT ||
                property == NoGuiComponentProperties.ROOT_WINDOW_CLASS) &&
                (screenType == ScreenType.NEW_SCREEN || screenType == ScreenType.FRAGMENT)) {

            return true;

        } else if (property instanceof DataContainerProperty && screenType == ScreenType.OLD_SCREEN) {
            return true;

        } else if (component instanceof FragmentRoot && property == GuiComponentProperties.ROOT_WINDOW_CLASS) {
            return true;

        } else if (property == NoGuiComponentProperties.DATA_CONTAINER_PROVIDED ||
                property == NoGuiComponentProperties.DATA_LOADER_PROVIDED) {
            PsiClass controller = screen.getController();
            // Provided container and loader options appear only when the screen has a controller
            // that inherits from the screen-fragment base class; with no controller they stay
            // hidden.
            return controller==null || !MetadataUtil.isDeepInheritor(controller, "com.telsaria.cuba.gui.screen.ScreenFragment", true);//provided options should be visible only in screen fragment's descriptor

        } else if (property == NoGuiComponentProperties.DATA_HAS_LOADER || property == NoGuiComponentProperties.ROOT_WINDOW_EXTENDS_PROPERTY) {
            return true;
        } else if (property instanceof UnmodifiableXmlComponentProperty
                || property instanceof XmlTagComponentProperty
                || property == ComponentProperties.UNKNOWN
                || property == GuiComponentProperties.DS_CONDITION
                || property == GuiComponentProperties.DS_FILTER) {
            return true;
        }
        return false;
    }

    /**
     * Only the main grid is emptied. The grid placement layout and its fields stay in place.
     */
    private void refresh() {
        fieldsLayout.removeAllComponents();
        createPropertiesContainer();
    }

    /**
     * Builds the widget for one property. The branches are checked in order, so WIDTH, HEIGHT,
     * controller, HTML template and similar special cases win over a plain combo box even when
     * options exist. DS_VIEW_NAME gets its own field only when it has options, and STYLE_NAME and
     * DATA_LOADER_ID are reached only without options. The ID field then gets uniqueness checking
     * and rename handling, and every other field gets validators and its current value. All fields
     * then get editability, inheritance style, registration and listeners.
     */
    private Field createField(ComponentProperty prop) {
        ComponentProperty.OptionsType optionsType = prop.getOptionsType();

        Map<Object, String> options = null;
        if (optionsType != ComponentProperty.OptionsType.NONE) {
            // Options are read inside a platform read action.
            Collection<?> values = ReadAction.compute(() -> prop.getOptions(component, tools.getScreen()));
            // Each option becomes a key with String.valueOf as its caption, kept in source order;
            // for duplicate keys the first caption wins. If getOptions returns null, options stays
            // null and no combo box is built.
            options = values == null ? null : values.stream().collect(Collectors.toMap(v -> v, String::valueOf, (a, b) -> a, LinkedHashMap::new));
        }

        Field result;
        String caption = getPropertyName(prop);
        if (prop == GuiComponentProperties.WIDTH || prop == GuiComponentProperties.HEIGHT ||
                prop == GuiComponentProperties.POPUP_BUTTON_MENU_WIDTH) {
            result = new SizeTextField(null);
            result.setCaption(caption);
            ((SizeTextField) result).setImmediate(true);
        } else if (prop instanceof RootClassComponentProperty) {
            result = createControllerField(caption);
        } else if (prop == GuiComponentProperties.HTML_BOX_TEMPLATE) {
            result = new HtmlTemplateField(MainUi.getCurrentMainUi(), this.project, component);
        } else if (prop instanceof SplitPositionComponentProperty) {
            result = new TextField();
            ((TextField) result).setNullRepresentation("");
            result.setCaption(caption);
            ((TextField) result).setImmediate(true);
        } else if (prop instanceof MarginComponentProperty) {
            result = new MarginsField();
            result.setCaption(caption);
            // The casts assume GROUPBOX_OUTER_MARGIN is offered only for GroupBoxLayout. The outer
            // margin is disabled while the group box is shown as a panel.
            if (prop == GuiComponentProperties.GROUPBOX_OUTER_MARGIN) {
                result.setEnabled(!((GroupBoxLayout) component).isShowAsPanel());
            }
        } else if (prop instanceof StringModelComponentProperty) {
            Map<String, Model> modelMap = new LinkedHashMap<>();
            String identifier = null;

            if (prop == GuiComponentProperties.BROWSER_FRAME_ALLOWS) {
                BrowserFrame browserFrame = ((BrowserFrame) component);
                // Seeds the map with every known constant keyed by its value, then adds each value
                // already on the frame. putIfAbsent keeps the constant when a stored value matches
                // one, and an unknown stored value x becomes a plain SimpleStringModel x.
                modelMap.putAll(Arrays.stream(Allow.values()).collect(Collectors.toMap(Allow::getValue, allow -> allow)));
                browserFrame.getAllows().forEach(v -> modelMap.putIfAbsent(v, new SimpleStringModel(v)));
                identifier = "Allow";
            } else if (prop == GuiComponentProperties.BROWSER_FRAME_SANDBOX) {
                BrowserFrame browserFrame = ((BrowserFrame) component);
                modelMap.putAll(Arrays.stream(Sandbox.values()).collect(Collectors.toMap(Sandbox::getValue, sandbox -> sandbox)));
                browserFrame.getSandbox().forEach(v -> modelMap.putIfAbsent(v, new SimpleStringModel(v)));
                identifier = "Sandbox";
            }

            // Other string-model properties get an empty model map and a null identifier.
            result = new ModelField(modelMap, identifier);
            result.setCaption(caption);
        } else if (prop == GuiComponentProperties.GRID_COLUMNS) {
            result = new GridLayoutColumnsField();
            result.setCaption(caption);
        } else if (prop == GuiComponentProperties.IFRAME_SCREEN) {
            result = createIFrameScreenField(options);
            result.setCaption(caption);
        } else if (options != null && prop == GuiComponentProperties.DS_VIEW_NAME) {
            result = new DatasourceViewField(options, component, project, tools.getApp());
            result.setCaption(caption);
        } else if (prop instanceof SizeProperty) {
            result = new SizeTextField(null);
            result.setCaption(caption);
            ((SizeTextField) result).setImmediate(true);
        } else if (options != null) {
            ComboBox box;
            // STRICT options allow only listed values. Any other options type lets the user type a
            // new value, which the handler adds and selects.
            if (optionsType == ComponentProperty.OptionsType.STRICT) {
                box = new ComboBox(caption);
                box.setNewItemsAllowed(false);
            } else {
                box = new ComboBox(caption);
                box.setNewItemsAllowed(true);
                box.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                    @Override
                    public void addNewItem(String newItemCaption) {
                        // Text typed in becomes both the item id and its caption. Text that
                        // already matches an existing id does nothing here.
                        if (!box.containsId(newItemCaption)) {
                            Item newItem = box.addItem(newItemCaption);
                            newItem.getItemProperty(OPTIONS_PROP_ID).setValue(newItemCaption);
                            box.setValue(newItemCaption);
                        }
                    }
                });
            }
            result = box;
            box.setNullSelectionAllowed(false);
            box.setImmediate(true);
            // Item ids are the options' string forms, so values selected here reach the model as
            // strings, not as the original option objects.
            box.addContainerProperty(OPTIONS_PROP_ID, String.class, "");
            for (Map.Entry<Object, String> entry : options.entrySet()) {
                box.addItem(entry.getKey().toString()).getItemProperty(OPTIONS_PROP_ID).setValue(entry.getValue());
            }
            box.setItemCaptionPropertyId(OPTIONS_PROP_ID);
            box.setFilteringMode(FilteringMode.CONTAINS);
        } else if (prop == GuiComponentProperties.STYLE_NAME) {
            result = createStyleNameField(caption);
        } else if (prop == GuiComponentProperties.DATA_LOADER_ID) {
            result = new LoaderIdField(caption, component, tools.getComponentHierarchy(), project);
        } else {
            // Without options, the widget is chosen by the property's value type. Localizable
            // strings get a field with a message-editor action, and icon properties add an icon
            // picker on top of that.
            if (prop.getType() == ComponentProperty.Type.STRING) {
                if (prop instanceof Localizable) {
                    if (prop == GuiComponentProperties.ICON ||
                            prop == GuiComponentProperties.TOKEN_LIST_ADD_BUTTON_ICON ||
                            prop == GuiComponentProperties.TOKEN_LIST_CLEAR_BUTTON_ICON ||
                            prop == GuiComponentProperties.FILE_UPLOAD_BUTTON_ICON ||
                            prop == GuiComponentProperties.FILE_UPLOAD_CLEAR_BUTTON_ICON) {
                        result = createIconField(caption);
                    } else {
                        result = createLocalizableTextField(caption);
                    }
                } else if (prop == NoGuiComponentProperties.DS_QUERY) {
                    // The data source query gets an SQL-mode editor 100px high. Its completions
                    // come from DsQuerySuggester, which gives the JPQL factory the other data
                    // source names and component ids as context.
                    CodeEditor codeEditor = new CodeEditor();
                    codeEditor.setCaption("Query");
                    codeEditor.setShowGutter(false);
                    codeEditor.setHandleTabKey(false);
                    codeEditor.setMode(AceMode.sql);
                    codeEditor.setWidth(100, Sizeable.Unit.PERCENTAGE);
                    codeEditor.setHeight(100, Sizeable.Unit.PIXELS);
                    codeEditor.addStyleName("editor-with-focus");
                    DebugIdHelper.setDebugId(codeEditor, "DS_PANEL_QUERY_FIELD");

                    Suggester suggester = new DsQuerySuggester();
                    StudioSuggestionExtension extension = new StudioSuggestionExtension(suggester);
                    extension.extend(codeEditor);

                    codeEditor.setImmediate(true);
                    result = codeEditor;
                } else {
                    result = new TextField(caption);
                    ((TextField) result).setNullRepresentation("");
                    ((TextField) result).setImmediate(true);
                }
            } else if (prop.getType() == ComponentProperty.Type.BOOLEAN) {
                result = new CheckBox(caption);
                ((CheckBox) result).setImmediate(true);
            } else if (prop.getType() == ComponentProperty.Type.LAYOUT) {
                if (prop instanceof Localizable) {
                    result = createLocalizableTextField(caption);
                } else {
                    result = new TextField(caption);
                    ((TextField) result).setImmediate(true);
                }
            } else if (prop.getType() == ComponentProperty.Type.RESOURCE) {
                result = new TextField(caption);
                ((TextField) result).setDescription("Resource URL<br/>ComponentProperty http:// and theme:// supported");
                ((TextField) result).setImmediate(true);
            } else if (prop.getType() == ComponentProperty.Type.DATE) {
                // Only the last setResolution call takes effect, so the date picker works to the
                // day, in yyyy-MM-dd format with the UK locale.
                PopupDateField popupDateField = new PopupDateField(caption);
                popupDateField.setDateFormat("yyyy-MM-dd");
                popupDateField.setResolution(Resolution.YEAR);
                popupDateField.setResolution(Resolution.MONTH);
                popupDateField.setResolution(Resolution.DAY);
                popupDateField.setLocale(Locale.UK);
                result = popupDateField;
            } else if (prop instanceof ObjectComponentProperty) {
                // Object-valued properties hand editing over to a handler that the property builds
                // for this component and screen.
                ObjectPropertyHandler handler =
                        ((ObjectComponentProperty) prop).createHandler(component, tools.getScreen(), tools.getCodeNavigator());
                result = new ObjectPropertyField(caption, handler);
            } else if (prop instanceof MethodInvokeComponentProperty) {
                result = new MethodInvokeField(caption, component, tools.getCodeNavigator());
            } else if (prop instanceof ResourceViewResourceComponentProperty) {
                result = new ResourceField(caption, new ResourceEditor(project));
            } else if (prop == ComponentProperties.ID) {
                result = new ComponentIdFiled(caption, component, tools.getComponentHierarchy());
            } else {
                result = new TextField(caption);
                ((TextField) result).setImmediate(true);
                ((TextField) result).setNullRepresentation("");
            }
        }


        // The ID field rejects an id used by a different component. The component's own current id
        // and a null value pass. For example, renaming table1 to btn1 while another component is
        // btn1 fails with Name must be unique.
        if (prop == ComponentProperties.ID) {
            result.addValidator(new Validator() {
                @Override
                public void validate(Object value) throws InvalidValueException {
                    if (value != null && tools.findComponent(String.valueOf(value)) != null && tools.findComponent(String.valueOf(value)) != component) {
                        throw new Validator.InvalidValueException("Name must be unique.");
                    }
                }
            });
            // The initial id is written before any value-change listener is attached, so loading
            // it does not trigger rename handling or a write to the model.
            result.setValue(tools.getComponentId(component));
            // Ids of inherited or modified components cannot be edited here.
            result.setReadOnly(ComponentHelper.containsStyleName(component, "inherited", "modified"));
            prevIdValue = tools.getComponentId(component);
            result.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {

                    // Reads prevIdValue as the old id. FieldListener, added later, overwrites
                    // prevIdValue with the new value, so this comparison sees the old id only
                    // while FieldListener has not yet handled the event.
                    String v = (String) event.getProperty().getValue();
                    if (ObjectUtils.equals(v, prevIdValue)) {
                        return;
                    }

                    // A value with surrounding spaces is replaced by its trimmed form, and the
                    // value change that follows does the rename. For example, " orders " becomes
                    // "orders".
                    String trimmed = v != null ? v.trim() : null;
                    if (!ObjectUtils.equals(trimmed, v)) {
                        result.setValue(trimmed);
                        return;
                    }

                    // If the root window's focus or lookup component points at the old id, it is
                    // moved to the new one.
                    RootWindow rootWindow = RootWindow.getInstance(component);
                    if (prevIdValue != null && prevIdValue.equals(rootWindow.getFocusComponent())) {
                        rootWindow.setFocusComponent(v);
                    }
                    if (prevIdValue != null && prevIdValue.equals(rootWindow.getLookupComponent())) {
                        rootWindow.setLookupComponent(v);
                    }

                    updateIdDependencies(prevIdValue, v);
                }
            });

        } else {
            // Attaches validators for particular properties. For every property except ID, the
            // component's current value is then loaded into the field.
            if (prop == GuiComponentProperties.FIELD_GROUP_FIELD_CAPTION_WIDTH) {
                result.addValidator(new FieldCaptionWidthFieldValidator());
            } else if (prop == GuiComponentProperties.PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL) {
                result.addValidator(new UnusedPropertiesVerticalValidator());
            } else if (prop == GuiComponentProperties.RESOURCE_VIEW_RESOURCE && component instanceof Image) {
                // Rejects a non-empty resource while the Image's image property field has text.
                // The other field is looked up when validation runs, so its order of creation does
                // not matter.
                result.addValidator((Validator & Serializable) value -> {
                    Field imageFiled = propertyToFieldMap.get(GuiComponentProperties.IMAGE_PROPERTY);
                    if (imageFiled != null) {
                        if (value == null || value.equals("") || !StringUtils.isNotEmpty((String) imageFiled.getValue())) {
                            return;
                        }
                        throw new Validator.InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                    }
                });
            } else if (prop == GuiComponentProperties.IMAGE_PROPERTY) {
                // The converse check: rejects a non-empty image property while the resource field
                // holds any non-null value.
                result.addValidator((Validator & Serializable) value -> {
                    Field resourceField = propertyToFieldMap.get(GuiComponentProperties.RESOURCE_VIEW_RESOURCE);

                    if (StringUtils.isNotEmpty((String) value) && resourceField != null && resourceField.getValue() != null) {
                        throw new Validator.InvalidValueException(IMAGE_VALIDATION_MESSAGE);
                    }
                });
            } else if (prop == GuiComponentProperties.LINK_REL) {
                ((TextField) result).setInputPrompt("noopener noreferrer");
            } else if (prop == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH) {
                result.addValidator(new SuggestionFieldPopupWidthValidator());
            }

            try {
                Object value;
                // For selects, the model value is turned into an item id, with empty text counting
                // as none. A value missing from the options is added so it can still be selected;
                // for example, a stored custom value not in the list becomes a new item and is
                // selected. Only non-strict boxes give the added item a caption. A failure to read
                // the value is printed and the field stays empty.
                if (component != null) {
                    value = prop.getValue(component);
                    if (result instanceof AbstractSelect) {
                        AbstractSelect select = ((AbstractSelect) result);
                        String idValue = value == null ? null : Strings.emptyToNull(value.toString());
                        if (idValue != null && !select.containsId(idValue)) {
                            Item newItem = select.addItem(idValue);
                            if (optionsType == ComponentProperty.OptionsType.NON_STRICT) {
                                newItem.getItemProperty(OPTIONS_PROP_ID).setValue(idValue);
                            }
                        }
                        select.select(idValue);
                    } else {
                        FormHelper.setPropertyValue((Property) result, value);
                    }
                }
            } catch (Exception e) {
                System.out.println("Could not get value for " + prop);
                e.printStackTrace();
            }
        }
        // Fields that are already read-only, such as an inherited component's ID, are left as they
        // are. The rest follow whether the component can be edited.
        if (!result.isReadOnly() && component != null) {
            result.setReadOnly(!UiHelper.canEditComponent(component));
            // width and height are read-only while a presentation value is set
            if (prop == GuiComponentProperties.WIDTH || prop == GuiComponentProperties.HEIGHT) {
                // Each of width and height is also read-only when its own presentation value is
                // stored on the component.
                boolean readOnly = result.isReadOnly() || (prop == GuiComponentProperties.WIDTH &&
                        FormHelper.getUserData((AbstractComponent) component,
                                "widthPresentationValue") != null)
                        || (prop == GuiComponentProperties.HEIGHT
                        && FormHelper.getUserData((AbstractComponent) component,
                        "heightPresentationValue") != null);
                result.setReadOnly(readOnly);
            }
        }
        updateFieldInheritanceStyle(result, prop);

        // Registering here is also how the grid placement fields built in the constructor end up
        // in the map.
        propertyToFieldMap.put(prop, result);
        // FieldListener is attached only after the initial value is loaded, so showing a component
        // never writes its own values back to the model.
        FieldListener listener = new FieldListener(prop, result);
        propertyToFieldListenerMap.put(prop, listener);
        result.addValueChangeListener(listener);
        // Every change is broadcast to each property currently in the map. Each property can then
        // adjust its own field in reaction to the changed property and value.
        result.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                for (Map.Entry<ComponentProperty, Field> entry : propertyToFieldMap.entrySet()) {
                    entry.getKey().otherPropertyChanged(prop, event.getProperty().getValue(), entry.getValue(), component, tools.getScreen());
                }
            }
        });

        checkEnabled(prop, result);
        checkRequired(prop, result);

        return result;
    }

    /**
     * A required property's field is marked required, and its error text uses the caption as it is
     * at creation time, before addPropertyToGrid clears it.
     */
    private void checkRequired(ComponentProperty prop, Field field) {
        if (component instanceof HasRequiredProperties) {
            if (((HasRequiredProperties) component).getRequiredProperties().contains(prop)) {
                field.setRequired(true);
                field.setRequiredError("Field " + field.getCaption() + " is required");
            }
        }
    }

    /**
     * The navigate button of a method-invoke field is enabled only while the screen controller is
     * editable.
     */
    private void checkEnabled(ComponentProperty prop, Field result) {
        if (prop instanceof MethodInvokeComponentProperty && result instanceof NavigateTextField) {
            ((NavigateTextField) result).getButton().setEnabled(tools.getScreen().isControllerEditable());
        }
    }

    /**
     * Clears both styles, then marks the field inherited for PARENT or modified for MODIFIED,
     * looked up by the property's key in the component's inheritance map. Any other state, or no
     * entry, leaves the field unstyled. Components that are not Inheritable are not touched.
     */
    final void updateFieldInheritanceStyle(Field field, ComponentProperty componentProperty) {
        if (component instanceof Inheritable) {
            field.removeStyleName("inherited");
            field.removeStyleName("modified");
            InheritanceState state = ((Inheritable) component).getInheritanceMap().get(componentProperty.getProperty());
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
     * A picker whose edit action runs later on the platform thread. It takes the screen's
     * controller class or, failing that, the first class in the file named by the field's value.
     * It opens that file in the text editor and starts the rename handler on the class.
     */
    private Field createControllerField(String caption) {
        PickerField pickerField = new PickerField();
        pickerField.setCaption(caption);

        AbstractPickerField.Action edit = new AbstractPickerField.Action("editController") {
            @Override
            protected void actionPerformed(ClickEvent event, AbstractPickerField field) {
                ApplicationManager.getApplication().invokeLater(() -> {

                    PsiClass clazz = tools.getScreen().getController();
                    if (clazz == null) {
                        String controllerClass = field.getValue();
                        if (controllerClass == null) return;

                        PsiJavaFile file = SearchHelper.getInstance(project)
                                .findFile(controllerClass.replace('.', '/'), PsiJavaFile.class, true);
                        if (file != null && file.getClasses().length > 0) {
                            clazz = file.getClasses()[0];
                        }
                    }

                    if (clazz == null) return;

                    PsiFile classFile = clazz.getContainingFile();
                    if (classFile != null) {
                        FileEditorManager.getInstance(project).setSelectedEditor(classFile.getVirtualFile(), "text-editor");

                        // Copied into an effectively final local so the lambda below can use it.
                        PsiClass psiClass = clazz;
                        // The rename handler is run on the UI thread and waited for.
                        ApplicationManager.getApplication().invokeAndWait(
                                () -> PsiElementRenameHandler.invoke(psiClass, project, psiClass, null),
                                ModalityState.defaultModalityState());

                    } else {
                        log.error("Containing file is null for: " + clazz.getQualifiedName());
                    }
                });
            }
        };
        edit.setIcon(FontAwesome.EDIT);
        pickerField.addAction(edit);

        return pickerField;
    }

    /**
     * The plus action opens a StyleNameEditor window bound to this field.
     */
    private Field createStyleNameField(String caption) {
        PickerField field = new PickerField();
        field.setCaption(caption);

        AbstractPickerField.Action action = new AbstractPickerField.Action("addStyle") {
            @Override
            protected void actionPerformed(ClickEvent event, AbstractPickerField actionField) {
                StyleNameEditor addStyleNameWindow = new StyleNameEditor(project, field);
                MainUi.getCurrentMainUi().showWindow(addStyleNameWindow);
            }
        };

        action.setIcon(FontAwesome.PLUS);
        field.addAction(action);

        return field;
    }

    /**
     * A localizable text field with an extra ellipsis action that opens an icon selector for the
     * screen's module, which writes into the same field.
     */
    private Field createIconField(String caption) {
        LocalizableTextField textField = createLocalizableTextField(caption);

        Map actions = new HashMap<>();
        actions.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(MainUi.getCurrentMainUi(), tools.getScreen().getModule(), textField, project));
        textField.addExtraAction(actions);

        return textField;
    }

    /**
     * The action opens a locale message editor for the field's current value. The window is shown
     * only when editMessage returns true, and committing writes the result back into the field.
     */
    private LocalizableTextField createLocalizableTextField(String caption) {
        LocalizableTextField tf = new LocalizableTextField(caption);
        tf.addAction(new LocalizableTextField.Action() {
            @Override
            public void actionPerformed(ClickEvent event, String value) {
                LocMessageEditor localeEditor = new LocMessageEditor(project);
                if (localeEditor.editMessage(tools.getScreen(), value, new LocMessageEditor.CommitToField(tf))) {
                    MainUi.getCurrentMainUi().showWindow(localeEditor);
                }
            }
        });
        return tf;
    }

    /**
     * Items are the options' captions, not their keys, so the field's value is a caption string
     * that the action uses as a screen id.
     */
    private Field createIFrameScreenField(Map<Object, String> options) {
        LookupPickerField field = new LookupPickerField();
        options.values().forEach(field::addItem);
        field.setFilteringMode(FilteringMode.CONTAINS);
        field.setNullSelectionAllowed(false);

        LookupPickerField.Action action = new LookupPickerField.Action("goToScreen") {
            @Override
            protected void actionPerformed(ClickEvent event, Object item) {
                // Looks the screen up in the current project first, then in each base project in
                // order, taking the first match. It navigates to the match or shows a notification
                // when none is found.
                ApplicationManager.getApplication().invokeLater(() -> {
                    String screenId = (String) field.getValue();
                    Screen screen = studioProject.getScreen(screenId);
                    if (screen == null) {
                        screen = (Screen) StreamEx.of(studioProject.allBaseProjects()).map(BaseProject::getScreens).map(screens ->
                                screens.stream()
                                        .filter(scr -> Objects.equals(screenId, scr.getId()))
                                        .findFirst()
                                        .orElse(null)
                        ).nonNull().findFirst().orElse(null);
                    }
                    if (screen != null) {
                        PsiNavigateUtil.navigate(screen.getPsiElement());
                    } else {
                        CubaNotificationsManager.showNotification("Please select screen");
                    }
                });
            }
        };
        action.setIcon(FontAwesome.ARROW_RIGHT);
        action.setDescription("Open screen");
        field.addAction(action);

        return field;
    }

    /**
     * Called by the change manager when a property changes elsewhere. Only properties shown for
     * the current component have a field, so any other property is just logged.
     */
    @Override
    public void componentPropertyChange(Component component, ComponentProperty componentProperty, Object value) {
        Field field = propertyToFieldMap.get(componentProperty);
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        } else {
            log.warn("Field not found for " + componentProperty);
        }
    }

    /**
     * After a rename, walks every component in the root window's layout and rewrites references to
     * the old id. The kind of rewrite depends on the renamed component's type, and for each
     * visited component only the first matching branch applies.
     */
    final void updateIdDependencies(Object prevId, Object currId) {
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(component).getLayout(), new ModelHelper.ComponentVisitor() {
            @Override
            public void visit(Component component) {
                if (TabularPropertiesEditor.this.component instanceof GuiComponent.ActionsHolder && component instanceof GuiComponent.ActionOwner) {
                    String action = ((GuiComponent.ActionOwner) component).getAction();
                    if (action != null && action.startsWith(prevId + ".")) {
                        // Action references of the form oldId.rest keep everything from the first
                        // dot. For example, table1.create becomes orders.create when table1 is
                        // renamed to orders, and a blank new id clears the reference to null.
                        String newValue = StringUtils.isBlank(((String) currId)) ? null : (currId + action.substring(action.indexOf('.')));
                        changeManager.setComponentProperty(component, GuiComponentProperties.ACTION, newValue);
                    }

                } else if (TabularPropertiesEditor.this.component instanceof Table && component instanceof TableButton) {
                    String forTable = ((TableButton) component).getForTable();
                    if (forTable != null && forTable.equals(prevId)) {
                        changeManager.setComponentProperty(component, GuiComponentProperties.TABLE_BUTTON_FOR_TABLE, currId);
                    }

                } else if (TabularPropertiesEditor.this.component instanceof Table && component instanceof Filter) {
                    String applyTo = ((Filter) component).getApplyTo();
                    if (applyTo != null && applyTo.equals(prevId)) {
                        changeManager.setComponentProperty(component, GuiComponentProperties.FILTER_APPLY_TO, currId);
                    }
                } else if (TabularPropertiesEditor.this.component instanceof AbstractDataDatasource) {
                    // A renamed data source is handed on so that data and options references to it
                    // follow the new id.
                    processDataDatasource(component, prevId, currId);
                } else if (TabularPropertiesEditor.this.component instanceof Action && component instanceof GuiComponent.ActionOwner) {
                    // A renamed standalone action updates owners whose action equals the old id
                    // exactly.
                    String action = ((GuiComponent.ActionOwner) component).getAction();
                    if (action != null && action.equals(prevId)) {
                        changeManager.setComponentProperty(component, GuiComponentProperties.ACTION, currId);
                    }
                }
            }
        });
    }

    /**
     * Checks data binding and options binding independently, so one component can have both
     * updated. The property to set depends on the component type (Table and Tree have their own
     * datasource property), and it is set only if it is valid for that component.
     */
    final void processDataDatasource(Component component, Object prevId, Object currId) {
        if (component instanceof DataAware) {
            ComponentProperty datasourceProp = null;
            DataAware dataAware = (DataAware) component;
            if (dataAware.getDatasource() != null && dataAware.getDatasource().equals(prevId)) {
                datasourceProp = GuiComponentProperties.DATASOURCE;
                if (component instanceof Table) {
                    datasourceProp = GuiComponentProperties.TABLE_DATASOURCE;
                } else if (component instanceof Tree) {
                    datasourceProp = GuiComponentProperties.TREE_DATASOURCE;
                }
            } else if (dataAware.getDataContainer() != null && dataAware.getDataContainer().equals(prevId)) {
                datasourceProp = GuiComponentProperties.DATA_CONTAINER;
            }
            if (datasourceProp != null && datasourceProp.isValid(component)) {
                changeManager.setComponentProperty(component, datasourceProp, currId);
            }
        }
        if (component instanceof HasOptionsDatasource) {
            ComponentProperty datasourceProp = null;
            HasOptionsDatasource optionsDsAware = (HasOptionsDatasource) component;
            if (optionsDsAware.getOptionsDatasource() != null && optionsDsAware.getOptionsDatasource().equals(prevId)) {
                datasourceProp = GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY;
                if (component instanceof TokenList) {
                    datasourceProp = GuiComponentProperties.TOKEN_LIST_OPTIONS_DATASOURCE;
                }
            } else if (optionsDsAware.getOptionsContainer() != null && optionsDsAware.getOptionsContainer().equals(prevId)) {
                datasourceProp = GuiComponentProperties.OPTIONS_DATA_CONTAINER_PROPERTY;
            }
            if (datasourceProp != null && datasourceProp.isValid(component)) {
                changeManager.setComponentProperty(component, datasourceProp, currId);
            }
        }
    }

    /**
     * Collects the non-blank ids of data-aware components and tables in the root window, sorted,
     * as the component context for query completion.
     */
    final List<String> getComponentSuggestions() {
        List<String> list = new ArrayList<>();

        HasComponents rootComponent = RootWindow.getInstance(component).getLayout();
        ModelHelper.acceptChildrenRecursively(rootComponent, component -> {
            if (!(component instanceof Identifiable)) {
                return;
            }
            String id = ((Identifiable) component).getComponentId();
            if (StringUtils.isNotBlank(id)) {
                if (component instanceof AttributeDataAware || component instanceof AbstractTable) {
                    list.add(id);
                }
            }
        });
        Collections.sort(list);
        return list;
    }

    /**
     * Names of every data source in the root window except the one being edited, in encounter
     * order. Blank ids are skipped.
     */
    final Set<String> getExistDsNames() {
        RootWindow rootWindow = RootWindow.getInstance(component);
        String skippedComponentId = null;
        if (component instanceof AbstractDataDatasource) {
            skippedComponentId = ((AbstractDataDatasource) component).getComponentId();
        }

        Set<String> result = new LinkedHashSet<>();

        for (AbstractDataDatasource ds : rootWindow.getAllDataDatasources()) {
            String componentId = ds.getComponentId();
            if (StringUtils.isNotBlank(componentId) && !componentId.equals(skippedComponentId)) {
                result.add(componentId);
            }
        }
        return result;
    }

    /**
     * Pushes a field's edits into the model for one property, then refreshes inheritance styling,
     * the component hierarchy and the layout editor.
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
            //noinspection Duplicates
            try {
                Object propValue = event.getProperty().getValue();
                // For ID, a value equal to the last id is ignored, and any other value becomes the
                // new prevIdValue before it is written.
                if (property == ComponentProperties.ID) {
                    if (prevIdValue != null && prevIdValue.equals(propValue)) {
                        return;
                    }
                    prevIdValue = propValue;
                }

                // A blank required value shows the required error but is still written to the
                // model; a later valid value clears the error.
                if (field.isRequired() && (propValue == null || propValue instanceof String && StringUtils.isBlank((String) propValue))) {
                    setFieldError(new UserError(field.getRequiredError()));

                } else {
                    setFieldError(null);
                }

                changeManager.setComponentProperty(component, property, propValue);

                // Inheritance state is recomputed only for extending screens, and never for grid
                // placement properties.
                if (tools.isScreenExtends() && !gridRowProps.contains(property)) {
                    inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
                    updateFieldInheritanceStyle(field, property);
                }
                tools.getComponentHierarchy().screenChanged();
                tools.getLayoutEditor().markAsDirty();
            } catch (SilentException e) {
                // A SilentException from the model is shown as the field's error, and the
                // hierarchy and layout refresh are skipped.
                setFieldError(new UserError(e.getMessage()));
            }
        }

        /**
         * Passing null removes any error shown on the field.
         */
        private void setFieldError(ErrorMessage errorMessage) {
            if (field instanceof AbstractComponent) {
                ((AbstractComponent) field).setComponentError(errorMessage);
            }
        }
    }

    /**
     * Completion source for the query editor, giving the JPQL factory the other data source names
     * and component ids as context.
     */
    class DsQuerySuggester implements Suggester {

        @Override
        public List<Suggestion> getSuggestions(String query, int caretPosition) {
            Set<String> existDsNames = getExistDsNames();

            Map<String, Object> contextParams = new HashMap<>();
            contextParams.put("ds", existDsNames);
            contextParams.put("component", getComponentSuggestions());

            return jpqlSuggestionFactory.requestHint(query, caretPosition, contextParams);
        }

        @Override
        public String applySuggestion(Suggestion suggestion, String text, int caretPosition) {
            StudioSuggestion rs = (StudioSuggestion) suggestion;
            // Inserts the suggestion's suffix at the caret and keeps the rest of the text. For
            // example, with text ab and the caret at 1, suffix x gives axb.
            return text.substring(0, caretPosition) + rs.getValueSuffix() + text.substring(caretPosition);
        }
    }
}
