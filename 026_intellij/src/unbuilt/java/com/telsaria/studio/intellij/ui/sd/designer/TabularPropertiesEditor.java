/*
 * Builds and maintains the properties table for the component selected in the screen layout
 * designer. setComponent commits any open cell edit, then initPropertyItems chooses the property
 * set for that component and drops properties excluded by platform version, screen type or
 * component kind. It wraps each remaining property in an SdPropertyItem with validators and
 * value-change listeners. Those listeners update references to renamed ids, notify every mapped
 * item through otherPropertyChanged and report the screen change to the hierarchy. The table stays
 * empty until activate supplies a designer. A search field filters rows through a row sorter, and
 * a look-and-feel change rebuilds the whole table.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ScreenType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.ptable.PTableModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyTable;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyTableBuilder;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataLoaderAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollectionItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionTypeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.XmlTagComponentProperty;
import com.telsaria.studio.ui.util.UiHelper;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.StatusText;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableRowSorter;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;

/**
 * Registers itself as a look-and-feel listener in the constructor, and as a component property
 * listener on the designer passed to activate. The property callback below is empty, so designer
 * notifications are not acted on here.
 */
public class TabularPropertiesEditor extends JPanel implements ComponentPropertiesPanel, PropertyChangeManager.ComponentPropertyListener, LafManagerListener {

    static Logger log = Logger.getInstance(TabularPropertiesEditor.class);

    private static final String IMAGE_VALIDATION_MESSAGE = message("TabularPropertiesEditor.validation.image");
    /**
     * Package-visible because NumberValidator returns it; both messages are resolved once from the
     * resource bundle when the class loads.
     */
    static final String NUMBER_VALIDATION_MESSAGE = message("TabularPropertiesEditor.validation.number");

    /**
     * Scroll-bar steps for the table's vertical scroll bar: 50 per unit step and 25 per block
     * step.
     */
    private static final int VERTICAL_SCROLLING_UNIT_INCREMENT = 50;
    private static final int VERTICAL_SCROLLING_BLOCK_INCREMENT = 25;

    /**
     * Inspected component. The lambdas built in initPropertyItems refer to this field, so they
     * read whatever component is current when they run, not the one present when they were
     * created.
     */
    private Component component;
    private Project project;
    private ObjectInspector objectInspector;
    private InheritanceManager inheritanceManager;
    private StudioComponents studioComponents;
    /**
     * Set by activate and cleared by deactivate. While it is null, initPropertyItems returns no
     * items and the reference-rewriting helpers return at once.
     */
    @Nullable
    private LayoutDesigner layoutDesigner;
    /**
     * Table, model, row sorter, filter and scroll pane are all replaced together by
     * createPropertiesTable.
     */
    private PTable propertiesTable;
    private PTableModel propertiesModel;
    private TableRowSorter<PTableModel> myRowSorter;
    private MyFilter myFilter;
    private JScrollPane tableScrollPane;
    /**
     * Shown only while at least one add-component action applies to the current component; see
     * updateAddActionBtn.
     */
    ActionButtonWithText addActionBtn;
    private AddComponentActionGroup addComponentActionGroup;

    public TabularPropertiesEditor(Project project, ObjectInspector objectInspector) {
        super(new BorderLayout());
        this.project = project;
        this.objectInspector = objectInspector;
        this.studioComponents = StudioComponents.getInstance(project);

        // The table is built before the top panel, and the add button's visibility is first
        // computed by refresh on the first setComponent.
        createPropertiesTable();
        createTopPanel();

        // Lets lookAndFeelChanged rebuild the table when the IDE theme changes.
        LafManager.getInstance().addLafManagerListener(this);
    }

    private void createTopPanel() {
        // No-grid MigLayout with hideMode 3, so a hidden add button takes no space and the row is
        // left to the search field.
        JPanel panel = new JBPanel<>(new StudioMigLayout(
                new LC().insets("0px", "0px", "4px", "4px")
                .fill()
                .hideMode(3)
                .noGrid()));

        // The search field gets grow priority 200 so it takes the spare width in the row; it calls
        // setFilter on this editor.
        panel.add(new SearchField(this), new CC().growX().growPrio(200));

        add(panel, BorderLayout.NORTH);

        // Added after the search field, so the add button sits at the right end of the same north
        // row.
        createAddActionBtn(panel);
    }

    private void createAddActionBtn(JPanel panel) {
        // The same group instance backs both the popup menu and the visibility check in
        // updateAddActionBtn.
        addComponentActionGroup = new AddComponentActionGroup(this);
        ActionPopupMenu buttonMenu = ActionManager.getInstance()
                .createActionPopupMenu(
                        TabularPropertiesEditor.class.getSimpleName(),
                        addComponentActionGroup);

        Presentation presentation = new Presentation("Add");
        presentation.setIcon(AllIcons.General.Add);

        // The button's own action opens the popup anchored to the clicked component at x 0 and y
        // equal to its height, which is directly below the button.
        addActionBtn = new ActionButtonWithText(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                java.awt.Component source = e.getInputEvent().getComponent();
                int y = source.getHeight();
                buttonMenu.getComponent().show(source, 0, y);
            }
        }, presentation, this.getClass().getName(), ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE);

        panel.add(addActionBtn, new CC().shrinkPrio(200));
    }

    /**
     * Empty implementation; property changes reported by the layout designer do not refresh this
     * table.
     */
    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object value) {

    }

    @Override
    public void lookAndFeelChanged(@NotNull LafManager source) {
        // Once the project is disposed the rebuild is skipped entirely.
        if (project.isDisposed()) {
            return;
        }

        // The old scroll pane is removed first because createPropertiesTable adds a new one to
        // CENTER. The new table has no row sorter attached, so an earlier search filter is not
        // reapplied.
        remove(tableScrollPane);
        createPropertiesTable();

        List<SdPropertyItem> items = initPropertyItems();
        SdPropertyTableBuilder.setProperties(project, propertiesTable, items, true);
    }

    @Override
    public void setComponent(Component component) {
        // Stopping the open cell editor first applies its pending value while the old items are
        // still in place; only then are the items rebuilt for the new component.
        commitActiveEditor();

        this.component = component;
        refresh();

        if (component instanceof StudioComponent) {
            selectDefaultProperty((StudioComponent) component);
        }
    }

    /**
     * Walks the model's rows and calls restoreSelection for every row whose property name equals
     * the component's default property. The loop has no early exit, so with duplicate names the
     * last match is selected last.
     */
    private void selectDefaultProperty(StudioComponent component) {
        String defaultPropertyName = component.getDefaultProperty();
        if (StringUtils.isNotBlank(defaultPropertyName)) {
            for (int rowIdx = 0; rowIdx < propertiesModel.getRowCount(); rowIdx++) {
                SdPropertyItem item = (SdPropertyItem) propertiesTable.getItemAt(rowIdx);
                if (item != null && Objects.equals(item.getProperty().getProperty(), defaultPropertyName)) {
                    propertiesTable.restoreSelection(rowIdx, item);
                }
            }
        }
    }

    private void commitActiveEditor() {
        if (propertiesTable.isEditing()) {
            propertiesTable.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Refills the existing table for the current component, then re-evaluates the add button.
     */
    private void refresh() {
        List<SdPropertyItem> items = initPropertyItems();
        SdPropertyTableBuilder.setProperties(project, propertiesTable, items, false);

        updateAddActionBtn();
    }

    private void updateAddActionBtn() {
        // Children are requested with a null event, and select keeps only AddComponentAction
        // entries. One entry reporting itself visible for the current component is enough to show
        // the button.
        boolean isAllowing = StreamEx.of(addComponentActionGroup.getChildren(null))
                .select(AddComponentActionGroup.AddComponentAction.class)
                .anyMatch(addAction ->
                        addAction.isVisible(component));

        addActionBtn.setVisible(isAllowing);
    }

    /**
     * Creates an empty column element, maps it to an editable component and appends it to the
     * given form through the hierarchy's component processor, then selects the new column.
     */
    public void addFormColumn(Form form) {
        ScreenLayoutDesigner designer = objectInspector.getDesigner();

        ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);
        DesignerComponentProcessor componentProcessor = hierarchy.componentProcessor;

        // Requires both the screen designer and the component processor. If either is missing, a
        // NullPointerException is thrown before any XML is created.
        if (designer == null || componentProcessor == null) {
            throw new NullPointerException("ScreenLayoutDesigner is null! Adding a column is not possible.");
        }

        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(project);

        // PSI tag creation and model mapping run inside a read action. The model is then filled
        // from the same tag it was created from.
        ComponentModel componentModel = ReadAction.compute(() -> {
            XmlTag xmlTag = elementFactory.createTagFromText("<column/>");
            ComponentModel model = componentModelMapper._createModel(xmlTag);
            model.fromXml(xmlTag, componentModelMapper);
            return model;
        });

        // This local variable shadows the field: it is the new column, not the inspected
        // component. The cast below treats it as a FormColumn.
        Component component = componentModelMapper.createEditableComponent(componentModel);

        // Adding and selecting run through UiWrapper.runComponent with the form as context, so the
        // new column is selected only after it has been added.
        UiWrapper.runComponent(form, () -> {
            componentProcessor.addColumn((FormColumn) component, form);

            hierarchy.selectValue(component);
        });
    }

    /**
     * Builds the item list for the current component. Each item is also stored in the object
     * inspector's property-to-item map, which the cross-property validators and the general change
     * listener read.
     */
    private List<SdPropertyItem> initPropertyItems() {
        if (layoutDesigner == null) {
            return Collections.emptyList();
        }

        Collection<ComponentProperty> properties;
        // The property source depends on the component kind. StudioComponent uses its class, xmlns
        // and prefix; a collection item also uses its collection tag name. Every other component
        // uses the generic ComponentProperties list.
        if (this.component instanceof StudioComponent) {
            StudioComponent studioComponent = (StudioComponent) this.component;
            properties = StudioComponents.getInstance(project).getStudioComponentProperties(
                    studioComponent.getClassQualifiedName(), studioComponent.getXmlns(), studioComponent.getXmlnsPrefix());

        } else if (this.component instanceof StudioCollectionItem) {
            StudioCollectionItem studioCollectionItem = (StudioCollectionItem) this.component;
            properties = StudioComponents.getInstance(project).createCollectionItemProperties(
                    studioCollectionItem.getClassQualifiedName(), studioCollectionItem.getCollectionTagName(),
                    studioCollectionItem.getXmlns(), studioCollectionItem.getXmlnsPrefix());
        } else {
            properties = ComponentProperties.getProperties();
        }

        List<ComponentProperty> props = new ArrayList<>();

        // A property is kept only if it is valid for the component, allowed by checkVersion, not
        // deprecated for it and not hidden by doNotShowOnPropertiesTab. The order of the source
        // collection is preserved.
        StreamEx.of(properties)
                .filter(it -> it.isValid(component))
                .filter(it -> checkVersion(it, component))
                .filter(it -> !isDeprecatedProperty(it))
                .filter(it -> !doNotShowOnPropertiesTab(it))
                .forEach(props::add);

        // Annotated action properties are appended after the filtered list and do not pass through
        // those four filters.
        if (this.component instanceof Action) {
            Action action = (Action) this.component;
            if (action.hasAnnotatedProperties()) {
                Collection<ComponentProperty> actionProperties
                        = studioComponents.getActionProperties(action.getClassQualifiedName());
                props.addAll(actionProperties);
            }
        }

        // Editing is restricted only for screens that extend another screen. In that case canEdit
        // comes from UiHelper.canEditComponent, evaluated in the component's UI context, and is
        // applied to every item at the end of the loop.
        boolean canEdit = true;
        if (this.component != null && objectInspector.isScreenExtends()) {
            canEdit = UiWrapper.computeComponent(this.component, () -> UiHelper.canEditComponent(this.component));
        }

        List<SdPropertyItem> propertyItems = new ArrayList<>();
        for (ComponentProperty property : props) {
            SdPropertyItem item = SdPropertyTableBuilder.createItem(property, component, objectInspector, layoutDesigner);
            // Keyed by property, so a later item built for the same property replaces this entry
            // in the map.
            objectInspector.getPropertyToItemMap().put(property, item);
            propertyItems.add(item);

            ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);

            if (ComponentPropertyHelper.isComponentId(property)) {
                // Rejects an id that the hierarchy already maps to a different component. Keeping
                // the component's own id passes.
                item.addValidator(value -> {
                    Component foundComponent = hierarchy.getComponent(String.valueOf(value));

                    if (value != null
                            && foundComponent != null && foundComponent != component) {
                        return "Name must be unique.";
                    }
                    return null;
                });

                // This listener treats its first argument as the id being applied and its second
                // as the id being replaced. Every reference equal to the second argument is
                // rewritten to the first.
                item.addValueChangeListener((oldValue, newValue) -> {
                    String oldId = (String) oldValue;

                    if (ObjectUtils.equals(oldId, newValue)) {
                        return;
                    }
                    // An id with surrounding whitespace is written back in trimmed form, and this
                    // call stops before any reference is rewritten. For example, " btn " becomes
                    // "btn".
                    String newIdValue = oldId != null ? oldId.trim() : null;
                    if (!ObjectUtils.equals(newIdValue, oldId)) {
                        item.setValue(newIdValue);
                        return;
                    }

                    // The root window's focus component, its lookup component and its layout's
                    // expand setting are each reassigned if they named the replaced id.
                    RootWindow rootWindow = RootWindow.getInstance(component);
                    if (newValue != null && newValue.equals(rootWindow.getFocusComponent())) {
                        layoutDesigner.setComponentProperty(rootWindow, GuiComponentProperties.FOCUS_COMPONENT, oldId);
                    }
                    if (newValue != null && newValue.equals(rootWindow.getLookupComponent())) {
                        layoutDesigner.setComponentProperty(rootWindow, GuiComponentProperties.LOOKUP_COMPONENT, oldId);
                    }

                    Layout rootWindowLayout = rootWindow.getLayout();
                    if (newValue != null && newValue.equals(rootWindowLayout.getExpand())) {
                        layoutDesigner.setComponentProperty(rootWindowLayout, GuiComponentProperties.EXPAND, oldId);
                    }

                    // The arguments are passed so that references equal to the replaced id are set
                    // to the applied id.
                    updateIdDependencies(newValue, oldId);
                });

                // The id cell is read-only when ComponentHelper.containsStyleName matches the
                // "inherited" and "modified" style names on the component. The editable check at
                // the end of the loop can only narrow this further, never re-enable it.
                item.setEditable(!UiWrapper.computeComponent(component,
                        () -> ComponentHelper.containsStyleName(component, "inherited", "modified")));

            } else if (property instanceof DataLoaderIdProperty) {
                // When a data loader id changes, every DataLoaderAware component under the root
                // layout whose loader equals the second argument gets the first argument as its
                // DATA_LOADER_CHOOSER value.
                item.addValueChangeListener((oldValue, newValue) -> {
                    RootWindow rootWindow = ModelHelper.findRootWindowNN(component);

                    Layout rootWindowLayout = rootWindow.getLayout();

                    ModelHelper.acceptChildrenRecursively(rootWindowLayout, currentComponent -> {
                        if (currentComponent instanceof DataLoaderAware) {
                            DataLoaderAware dataLoaderAware = (DataLoaderAware) currentComponent;
                            if (Objects.equals(newValue, dataLoaderAware.getDataLoader())) {
                                layoutDesigner.setComponentProperty(currentComponent,
                                        GuiComponentProperties.DATA_LOADER_CHOOSER, oldValue);
                            }
                        }
                        return true;
                    });
                });

            } else if (property instanceof ActionTypeComponentProperty) {
                // Stores the first argument as the action's class name; the later
                // ActionTypeComponentProperty listener rebuilds the table afterwards.
                item.addValueChangeListener((oldValue, newValue) ->
                        studioComponents.setActionClassFqn((Action) component, (String) oldValue));

            } else if (property instanceof DateComponentProperty) {
                // Checks only the yyyy-MM-dd pattern, and a blank value passes. SimpleDateFormat
                // is lenient by default, so a month of 13 still parses.
                item.addValidator(value -> {
                    String newValue = value != null ? value.toString() : null;
                    if (StringUtils.isNotBlank(newValue)) {
                        try {
                            new SimpleDateFormat("yyyy-MM-dd").parse(newValue);
                        } catch (ParseException e) {
                            return "Invalid date format. Should be 'YYYY-MM-DD'";
                        }
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.RESOURCE_VIEW_RESOURCE
                    && component instanceof Image) {

                // Image resource and image source are mutually exclusive. This validator fails
                // when its own value is non-null and not "", and the image item holds a non-empty
                // string.
                item.addValidator(value -> {
                    SdPropertyItem otherItem = objectInspector.getPropertyToItemMap()
                            .get(GuiComponentProperties.IMAGE_PROPERTY);

                    return (otherItem != null
                            && value != null && !value.equals("")
                            && StringUtils.isNotEmpty((String) otherItem.getValue())) ? IMAGE_VALIDATION_MESSAGE : null;
                });
            } else if (property == GuiComponentProperties.IMAGE_PROPERTY) {
                // The reverse check: fails when this value is a non-empty string and the resource
                // item holds any non-null value.
                item.addValidator(value -> {
                    SdPropertyItem otherItem = objectInspector.getPropertyToItemMap()
                            .get(GuiComponentProperties.RESOURCE_VIEW_RESOURCE);

                    return StringUtils.isNotEmpty((String) value)
                            && otherItem != null
                            && otherItem.getValue() != null ? IMAGE_VALIDATION_MESSAGE : null;
                });
            } else if (property == GuiComponentProperties.FIELD_GROUP_FIELD_CAPTION_WIDTH) {
                item.addValidator(value -> {
                    if (value == null) {
                        return null;
                    }

                    String stringVal = String.valueOf(value);
                    if (StringUtils.isNotBlank(stringVal)) {
                        if (stringVal.startsWith("msg://")) {
                            return null;
                        }

                        if (stringVal.endsWith("px")) {
                            stringVal = stringVal.substring(0, stringVal.indexOf("px"));
                        }

                        try {
                            Integer.parseInt(stringVal);
                        } catch (NumberFormatException e) {
                            return message("TabularPropertiesEditor.validation.fieldCaptionWidth");
                        }
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL) {
                // Accepts an empty value, any int such as "3", or "true"/"false" in any letter
                // case. "yes" fails.
                item.addValidator(value -> {
                    String propVal = (String) value;
                    if (StringUtils.isEmpty(propVal)) {
                        return null;
                    }

                    try {
                        Integer.valueOf(propVal);
                    } catch (NumberFormatException e) {
                        if (!propVal.equalsIgnoreCase("true")
                                && !propVal.equalsIgnoreCase("false")) {
                            return message("TabularPropertiesEditor.validation.pivotTableUnusedProperties");
                        }
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH) {
                // "auto" and "parent" pass outright. Anything else must be accepted by
                // SizeWithUnit.parseStringSize with no default unit, and an
                // IllegalArgumentException gives the popup-width message.
                item.addValidator(value -> {
                    String propVal = (String) value;
                    if ("auto".equals(propVal)
                            || "parent".equals(propVal)) {
                        return null;
                    }

                    try {
                        SizeWithUnit.parseStringSize(propVal, null);
                    } catch (IllegalArgumentException e) {
                        return message("TabularPropertiesEditor.validation.suggestionFieldPopupWidth");
                    }
                    return null;
                });
            }

            // Start and end dates validate against each other through the map. Each validator
            // reads the other item's Date value and passes when that value is unset.
            if (property == GuiComponentProperties.CALENDAR_START_DATE
                    || property == GuiComponentProperties.CALENDAR_END_DATE) {
                item.addValidator(value -> {
                    boolean start = (property == GuiComponentProperties.CALENDAR_START_DATE);
                    ComponentProperty otherProperty = start
                            ? GuiComponentProperties.CALENDAR_END_DATE
                            : GuiComponentProperties.CALENDAR_START_DATE;
                    SdPropertyItem otherPropertyItem = objectInspector.getPropertyToItemMap().get(otherProperty);

                    Date otherPropertyValue = (Date) otherPropertyItem.getValue();
                    if (otherPropertyValue == null) {
                        return null;
                    }

                    Date date;
                    String newValue = value != null ? value.toString() : null;

                    // Blank or unparsable text passes here; only a successfully parsed date is
                    // compared.
                    if (StringUtils.isNotBlank(newValue)) {
                        try {
                            date = new SimpleDateFormat("yyyy-MM-dd").parse(newValue);
                        } catch (ParseException e) {
                            return null;
                        }

                        Date startDate = start ? date : otherPropertyValue;
                        Date endDate = start ? otherPropertyValue : date;

                        // The end must be strictly after the start, so the same day for both
                        // fails.
                        if (!endDate.after(startDate)) {
                            return message("TabularPropertiesEditor.validation.calendarStartEndDates");
                        }

                        // Inclusive day count: the millisecond difference divided by 86,400,000
                        // and truncated, plus one. An end 59 days after the start gives 60 and
                        // passes; 60 days after gives 61 and fails.
                        int daysDiff = (int) ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));
                        daysDiff = daysDiff + 1;

                        if (daysDiff > 60) {
                            return message("TabularPropertiesEditor.validation.calendarDateRange", daysDiff);
                        }
                    }
                    return null;
                });
            }

            // Type-based checks are added on top of any validator above. For example, an INTEGER
            // property rejects "3.0", and a FLOAT property accepts it.
            StudioPropertyType type = ComponentPropertyHelper.getPropertyType(property);
            if (type == StudioPropertyType.INTEGER) {
                item.addValidator(new NumberValidator(Integer::parseInt));

            } else if (type == StudioPropertyType.LONG) {
                item.addValidator(new NumberValidator(Long::parseLong));

            } else if (type == StudioPropertyType.FLOAT) {
                item.addValidator(new NumberValidator(Float::parseFloat));

            } else if (type == StudioPropertyType.DOUBLE) {
                item.addValidator(new NumberValidator(Double::parseDouble));

            } else if (type == StudioPropertyType.CHARACTER) {
                // Rejects a string longer than one character; an empty string or a single
                // character passes.
                item.addValidator(value -> {
                    if (value != null && ((String) value).length() > 1) {
                        return message("TabularPropertiesEditor.validation.character");
                    }
                    return null;
                });
            }

            // A property is required if the component lists it in getRequiredProperties or the
            // StudioProperty marks it required. Null and blank strings then fail with a message
            // naming the item.
            if ((component instanceof HasRequiredProperties
                    && ((HasRequiredProperties) component).getRequiredProperties().contains(property))
                    || (property instanceof StudioProperty && ((StudioProperty) property).isRequired())) {
                item.addValidator(value -> (value == null || (value instanceof String && StringUtils.isBlank((String) value))) ? ("Property " + item.getName() + " is required") : null);
            }

            // Validators declared on the property definition are added last, after all the checks
            // above.
            if (property instanceof StudioProperty) {
                StudioProperty studioProperty = (StudioProperty) property;
                List<? extends SdValidator> propertyValidators = studioProperty.getPropertyValidators();
                for (SdValidator propertyValidator : propertyValidators) {
                    item.addValidator(propertyValidator);
                }
            }

            // Registered on every item. It recomputes inheritance state for extending screens,
            // lets each mapped property react through otherPropertyChanged, then tells the
            // hierarchy the screen changed.
            item.addValueChangeListener((oldValue, newValue) -> {
                if (objectInspector.isScreenExtends()) {
                    inheritanceManager.updateInheritanceState(objectInspector.getAncestorModel(),
                            objectInspector.getRootComponent());
                }

                // Every item in the map receives the changed property with both values, including
                // the item that changed.
                for (Map.Entry<ComponentProperty, SdPropertyItem> entry : objectInspector.getPropertyToItemMap().entrySet()) {
                    ComponentProperty thisItemProperty = entry.getKey();
                    SdPropertyItem thisItem = entry.getValue();

                    thisItemProperty.otherPropertyChanged(property, oldValue, newValue, thisItem,
                            component, objectInspector.getScreen());
                }

                hierarchy.screenChanged();
            });

            // Only items still editable at this point are reconsidered. They end up editable only
            // if canEdit holds and no stored presentation value locks the width or height.
            if (item.isEditable() && component != null) {
                boolean modifiedPresentationValue = false;
                // Width and height are locked when the component carries widthPresentationValue or
                // heightPresentationValue user data. The AbstractComponent cast is made only for
                // these two properties.
                if (property == GuiComponentProperties.WIDTH
                        || property == GuiComponentProperties.HEIGHT) {

                    modifiedPresentationValue = ((property == GuiComponentProperties.WIDTH
                            && FormHelper.getUserData(((AbstractComponent) component), "widthPresentationValue") != null)
                            || ((property == GuiComponentProperties.HEIGHT
                                    && FormHelper.getUserData(((AbstractComponent) component), "heightPresentationValue") != null)));
                }

                item.setEditable(canEdit && !modifiedPresentationValue);
            }

            // A change of action type triggers a full refresh, so the annotated action properties
            // are looked up again for the new class.
            if (property instanceof ActionTypeComponentProperty) {
                item.addValueChangeListener((oldValue, newValue) -> {
                    refresh();
                });
            }
        }

        return propertyItems;
    }

    /**
     * Creates a new model, table and scroll pane and adds the pane to CENTER; callers that replace
     * a table must remove the old pane first.
     */
    private void createPropertiesTable() {
        propertiesModel = new PTableModel();
        propertiesTable = new SdPropertyTable(propertiesModel);

        // Replaces the default empty-table text with the "properties not found" message.
        StatusText emptyText = propertiesTable.getEmptyText();
        emptyText.clear();
        emptyText.appendText(message("TabularPropertiesEditor.propertiesNotFound"));

        // The sorter and filter start unattached; setFilter binds the sorter to the current model
        // only when a non-empty pattern is entered.
        myRowSorter = new TableRowSorter<>();
        myFilter = new MyFilter();

        tableScrollPane = ScrollPaneFactory.createScrollPane(propertiesTable);
        tableScrollPane.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLLING_UNIT_INCREMENT);
        tableScrollPane.getVerticalScrollBar().setBlockIncrement(VERTICAL_SCROLLING_BLOCK_INCREMENT);
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(tableScrollPane, BorderLayout.CENTER);
    }

    /**
     * Decides by platform version and screen type whether a property may be shown. Properties not
     * named here always pass.
     */
    private boolean checkVersion(ComponentProperty property, Component component) {
        if (property == GuiComponentProperties.SCROLL_CONTENT_MIN_WIDTH
                || property == GuiComponentProperties.SCROLL_CONTENT_MIN_HEIGHT
                || property == GuiComponentProperties.SCROLL_CONTENT_MAX_WIDTH
                || property == GuiComponentProperties.SCROLL_CONTENT_MAX_HEIGHT
                || property == GuiComponentProperties.SCROLL_CONTENT_WIDTH
                || property == GuiComponentProperties.SCROLL_CONTENT_HEIGHT
                || property == GuiComponentProperties.LAYOUT_MIN_WIDTH
                || property == GuiComponentProperties.LAYOUT_MAX_WIDTH
                || property == GuiComponentProperties.LAYOUT_MIN_HEIGHT
                || property == GuiComponentProperties.LAYOUT_MAX_HEIGHT
                || property == GuiComponentProperties.TREE_HIERARCHY_PROPERTY
                || property == GuiComponentProperties.DATA_LOADER_CHOOSER
                || property == GuiComponentProperties.MASKED_FIELD_DATATYPE
                || property == GuiComponentProperties.DATE_FIELD_DATATYPE
                || property == GuiComponentProperties.TIME_FIELD_DATATYPE
                || property == GuiComponentProperties.LAYOUT_HEIGHT
                || property == GuiComponentProperties.LAYOUT_WIDTH
                || (property == GuiComponentProperties.MARGIN && component instanceof ButtonsPanel)) {

            // Scroll-content sizes, layout min/max sizes, loader chooser, the field datatypes, and
            // margin on a ButtonsPanel need platform_7_0_plus.
            return PlatformVersion.platform_7_0_plus(project);

        } else if (property == GuiComponentProperties.BROWSER_FRAME_ALLOWS
                || property == GuiComponentProperties.BROWSER_FRAME_SANDBOX
                || property == GuiComponentProperties.BROWSER_FRAME_REFERRER_POLICY
                || property == GuiComponentProperties.BROWSER_FRAME_SRC_DOC
                || property == GuiComponentProperties.BROWSER_FRAME_SRC_DOC_FILE
                || property == GuiComponentProperties.DATA_GRID_EDITOR_CROSS_FIELD_VALIDATE
                || property == GuiComponentProperties.FIELD_VALIDATORS
                || (component instanceof AbstractTable
                        && property == GuiComponentProperties.META_CLASS_PROPERTY)) {

            // Browser frame options, cross-field validation, field validators and the table meta
            // class need platform_7_1_plus.
            return PlatformVersion.platform_7_1_plus(project);

        } else if (property == GuiComponentProperties.SOURCE_CODE_EDITOR_SUGGEST_ON_DOT
                || property == GuiComponentProperties.TABLE_COLUMN_SORT_DIRECTION
                || property == GuiComponentProperties.FORM_CHILDREN_CAPTION_ALIGNMENT
                || property == GuiComponentProperties.DATE_FIELD_AUTOFILL
                || property == GuiComponentProperties.BUTTON_SHORTCUT
                || property == GuiComponentProperties.BULK_EDITOR_COLUMNS_MODE
                || property == GuiComponentProperties.TREE_ROW_HEIGHT
                || property == GuiComponentProperties.TWIN_COLUMN_REORDERABLE) {

            return PlatformVersion.platform_7_2_plus(project);

        } else if (property == GuiComponentProperties.FIELD_VALIDATOR) {
            // The single-validator property is shown only below 7.1, where FIELD_VALIDATORS is not
            // offered.
            return !PlatformVersion.platform_7_1_plus(project);

        } else if (property == GuiComponentProperties.PROPERTY
                && component instanceof TokenList) {

            // The TokenList property needs a screen whose type is new and platform_7_0_plus;
            // without a screen it is hidden.
            Screen screen = objectInspector.getScreen();
            return screen != null
                    && screen.getType().isNew() && PlatformVersion.platform_7_0_plus(project);

        } else if (property == GuiComponentProperties.TIMER_ON_TIMER) {
            Screen screen = objectInspector.getScreen();
            // The timer handler is shown when there is no screen or for non-new screen types.
            return screen == null || !screen.getType().isNew();

        } else if (property == GuiComponentProperties.BUTTONS_PANEL_EXPAND) {
            // The ButtonsPanel expand property is shown only below 7.2.
            return !PlatformVersion.platform_7_2_plus(project);

        } else if (property == GuiComponentProperties.TREE_SHOW_ORPHANS
                || property == GuiComponentProperties.TREE_CONTENT_MODE) {

            return PlatformVersion.platform_7_2_8_plus(project);
        }

        return true;
    }

    /**
     * Hides FORMATTER for TextField components only.
     */
    private boolean isDeprecatedProperty(ComponentProperty property) {
        // Deprecated for TextField
        return (component instanceof TextField)
                && (GuiComponentProperties.FORMATTER == property);
    }

    /**
     * Returns true to hide a property. With no screen every property is hidden; the branches below
     * are checked in order and the first match decides.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty property) {
        Screen screen = objectInspector.getScreen();
        if (screen == null) {
            return true;
        }

        ScreenType screenType = screen.getType();

        StudioPropertyType propertyType = ComponentPropertyHelper.getPropertyType(property);

        // Datasource references, the lookup component and the root window class are hidden on new
        // screens and fragments.
        if ((propertyType == StudioPropertyType.DATASOURCE_REF
                || property == NoGuiComponentProperties.LOOKUP_COMPONENT
                || property == NoGuiComponentProperties.ROOT_WINDOW_CLASS)
                && (screenType == ScreenType.NEW_SCREEN
                    || screenType == ScreenType.FRAGMENT)) {

            return true;

        } else if (propertyType == StudioPropertyType.DATACONTAINER_REF
                && (screenType == ScreenType.OLD_SCREEN)) {
            return true;

        } else if (component instanceof FragmentRoot
                && property == GuiComponentProperties.ROOT_WINDOW_CLASS) {
            return true;

        } else if (property == NoGuiComponentProperties.DATA_CONTAINER_PROVIDED
                || property == NoGuiComponentProperties.DATA_LOADER_PROVIDED) {

            PsiClass psiClass = screen.getSingleController();

            return psiClass == null
                    || !MetadataUtil.isDeepInheritor(psiClass, "com.telsaria.cuba.gui.screen.ScreenFragment", true);

        } else if (property == NoGuiComponentProperties.DATA_HAS_LOADER
                || property == NoGuiComponentProperties.ROOT_WINDOW_EXTENDS_PROPERTY) {

            return true;

        } else if (component instanceof Action) {
            ActionsHolder actionsHolder = (ActionsHolder)
                    ModelHelper.findParentComponent(component, ActionsHolder.class);

            if (property == GuiComponentProperties.ACTION_TYPE) {
                return actionsHolder == null || !screenType.isNew();

            } else if (property == GuiComponentProperties.ACTION_INVOKE
                    || property == GuiComponentProperties.ACTION_OPEN_TYPE) {

                return screenType.isNew();

            } else if (property == GuiComponentProperties.ACTION_TRACK_SELECTION) {
                return actionsHolder == null;
            }
        }

        // Columns of a DataGrid hide table-only column properties. Columns under any other parent,
        // including none, hide the grid-only ones.
        if (component instanceof TableColumn) {
            AbstractTable abstractTable = (AbstractTable)
                    ModelHelper.findParentComponent(component, AbstractTable.class);

            if (abstractTable instanceof DataGrid) {
                boolean notGridColumn = property == GuiComponentProperties.TABLE_COLUMN_ALIGN
                        || property == GuiComponentProperties.DESCRIPTION
                        || property == GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY
                        || property == GuiComponentProperties.OPTIONS_DATA_CONTAINER_PROPERTY
                        || property == GuiComponentProperties.TABLE_COLUMN_CAPTION_PROPERTY
                        || property == GuiComponentProperties.TABLE_COLUMN_GENERATOR
                        || property == GuiComponentProperties.TABLE_COLUMN_LINK
                        || property == GuiComponentProperties.TABLE_COLUMN_LINK_SCREEN
                        || property == GuiComponentProperties.TABLE_COLUMN_LINK_INVOKE
                        || property == GuiComponentProperties.TABLE_COLUMN_LINK_OPEN_TYPE
                        || property == GuiComponentProperties.TABLE_COLUMN_MAX_TEXT_LENGTH
                        || property == GuiComponentProperties.VISIBLE
                        || property == GuiComponentProperties.TABLE_COLUMN_EDITABLE;
                if (notGridColumn) {
                    return true;
                }
            } else {
                boolean gridColumn = property == GuiComponentProperties.TABLE_COLUMN_PROPERTY
                        || property == GuiComponentProperties.TABLE_COLUMN_COLLAPSIBLE
                        || property == GuiComponentProperties.TABLE_COLUMN_COLLAPSING_TOGGLE_CAPTION
                        || property == GuiComponentProperties.TABLE_COLUMN_EXPAND_RATIO
                        || property == GuiComponentProperties.TABLE_COLUMN_MAXIMUM_WIDTH
                        || property == GuiComponentProperties.TABLE_COLUMN_MINIMUM_WIDTH
                        || property == GuiComponentProperties.TABLE_COLUMN_RESIZABLE
                        || property == GuiComponentProperties.GRID_TABLE_COLUMN_EDITABLE
                        || property == GuiComponentProperties.GRID_TABLE_COLUMN_RENDER;

                if (gridColumn) {
                    return true;
                }
            }
        }

        // These property kinds are always hidden from the tab.
        return (property instanceof UnmodifiableXmlComponentProperty)
                || (property instanceof XmlTagComponentProperty)
                || (property == ComponentProperties.UNKNOWN)
                || (property == GuiComponentProperties.DS_CONDITION)
                || (property == GuiComponentProperties.DS_FILTER)
                || (property == GuiComponentProperties.GRID_COLUMN)
                || (property == GuiComponentProperties.GRID_ROW);
    }

    /**
     * Walks every component under the root window's layout and replaces references equal to
     * oldValue with newValue. Which reference types are checked depends on what kind of component
     * was renamed.
     */
    private void updateIdDependencies(Object oldValue, Object newValue) {
        if (layoutDesigner == null) {
            return;
        }

        RootWindow rootWindow = ModelHelper.findRootWindowNN(component);

        Layout rootWindowLayout = rootWindow.getLayout();

        ModelHelper.acceptChildrenRecursively(rootWindowLayout, currentComponent -> {
            // The branches are exclusive and checked in order. A renamed component that is both an
            // ActionsHolder and a Table uses the Table branches only for children that are not
            // ActionOwners.
            if (component instanceof ActionsHolder
                    && currentComponent instanceof ActionOwner) {

                ActionOwner actionOwner = (ActionOwner) currentComponent;
                String actionId = actionOwner.getAction();

                // Owner actions are prefixed with the holder id. With holder "tbl" renamed to
                // "grid", "tbl.create" becomes "grid.create", and a blank new id clears the action
                // to null.
                if (actionId != null && actionId.startsWith(oldValue + ".")) {
                    String newOwnerActionValue = StringUtils.isBlank((String) newValue)
                            ? null
                            : (newValue + actionId.substring(actionId.indexOf('.')));

                    layoutDesigner.setComponentProperty(currentComponent,
                            GuiComponentProperties.ACTION, newOwnerActionValue);
                }

            } else if (component instanceof Table
                        && currentComponent instanceof TableButton) {

                String tableButtonForTable = ((TableButton) currentComponent).getForTable();
                if (tableButtonForTable != null && tableButtonForTable.equals(oldValue)) {
                    layoutDesigner.setComponentProperty(currentComponent,
                            GuiComponentProperties.TABLE_BUTTON_FOR_TABLE, newValue);
                }

            } else if (component instanceof Table
                        && currentComponent instanceof Filter) {

                String applyToTable = ((Filter) currentComponent).getApplyTo();
                if (applyToTable != null && applyToTable.equals(oldValue)) {
                    layoutDesigner.setComponentProperty(currentComponent,
                            GuiComponentProperties.FILTER_APPLY_TO, newValue);
                }

            } else if (component instanceof AbstractDataDatasource) {
                // Renaming a datasource or container may update several properties of one child;
                // see processDataDatasource.
                processDataDatasource(currentComponent, oldValue, newValue);

            } else if (component instanceof Action
                        && currentComponent instanceof ActionOwner) {

                ActionOwner actionOwner = (ActionOwner) currentComponent;
                String actionId = actionOwner.getAction();
                // A renamed standalone action is matched by exact id, with no prefix handling.
                if (actionId != null && actionId.equals(oldValue)) {
                    layoutDesigner.setComponentProperty(currentComponent,
                            GuiComponentProperties.ACTION, newValue);
                }
            }

            return true;
        });
    }

    /**
     * Rewrites a child's data and options references that equal oldValue. Both blocks can apply to
     * the same component, and each writes only a property valid for it.
     */
    private void processDataDatasource(Component currentComponent, Object oldValue, Object newValue) {
        if (layoutDesigner == null) {
            return;
        }

        if (currentComponent instanceof DataAware) {
            DataAware dataAware = (DataAware) currentComponent;
            ComponentProperty property = null;

            // A datasource match is tried before a container match. The property written depends
            // on the component kind: Table and Tree have their own datasource properties.
            if (dataAware.getDatasource() != null
                    && dataAware.getDatasource().equals(oldValue)) {

                property = GuiComponentProperties.DATASOURCE;
                if (currentComponent instanceof Table) {
                    property = GuiComponentProperties.TABLE_DATASOURCE;

                } else if (currentComponent instanceof Tree) {
                    property = GuiComponentProperties.TREE_DATASOURCE;
                }
            } else if (dataAware.getDataContainer() != null
                    && dataAware.getDataContainer().equals(oldValue)) {

                property = GuiComponentProperties.DATA_CONTAINER;
            }

            if (property != null && property.isValid(currentComponent)) {
                layoutDesigner.setComponentProperty(currentComponent, property, newValue);
            }
        }

        if (currentComponent instanceof HasOptionsDatasource) {
            HasOptionsDatasource hasOptionsDatasource = (HasOptionsDatasource) currentComponent;

            ComponentProperty property = null;
            // The same precedence applies to options: the datasource before the container, with
            // TokenList using its own options property.
            if (hasOptionsDatasource.getOptionsDatasource() != null
                    && hasOptionsDatasource.getOptionsDatasource().equals(oldValue)) {

                property = GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY;
                if (currentComponent instanceof TokenList) {
                    property = GuiComponentProperties.TOKEN_LIST_OPTIONS_DATASOURCE;
                }

            } else if (hasOptionsDatasource.getOptionsContainer() != null
                    && hasOptionsDatasource.getOptionsContainer().equals(oldValue)) {

                property = GuiComponentProperties.OPTIONS_DATA_CONTAINER_PROPERTY;
            }

            if (property != null && property.isValid(currentComponent)) {
                layoutDesigner.setComponentProperty(currentComponent, property, newValue);
            }
        }
    }

    /**
     * An empty pattern removes the sorter. Otherwise the filter is updated and the sorter is
     * rebound to the current model with no sort keys, so model order is kept. The previous
     * selection is restored either way.
     */
    public void setFilter(@NotNull String filter) {
        int currentSelectedRow = propertiesTable.getSelectedRow();
        PTableItem currentSelectedItem = propertiesTable.getSelectedItem();

        if (filter.isEmpty()) {
            propertiesTable.setRowSorter(null);
        } else {
            myFilter.setPattern(filter);
            myRowSorter.setModel(propertiesModel);
            myRowSorter.setRowFilter(myFilter);
            myRowSorter.setSortKeys(null);

            propertiesTable.setRowSorter(myRowSorter);
        }

        propertiesTable.restoreSelection(currentSelectedRow, currentSelectedItem);
    }

    /**
     * Removing before adding keeps a single registration when activate is called twice with the
     * same designer.
     */
    public void activate(@NotNull ScreenLayoutDesigner designer) {
        inheritanceManager = designer.inheritanceManager;
        layoutDesigner = designer;

        layoutDesigner.removeListener(this);
        layoutDesigner.addListener(this);
    }

    /**
     * After this the table builds no items, and the reference-rewriting helpers do nothing until
     * activate is called again.
     */
    public void deactivate() {
        if (layoutDesigner != null) {
            layoutDesigner.removeListener(this);
        }

        inheritanceManager = null;
        layoutDesigner = null;
    }

    public PTable getPropertiesTable() {
        return propertiesTable;
    }

    public Component getComponent() {
        return component;
    }

    public Project getProject() {
        return project;
    }

    public ObjectInspector getObjectInspector() {
        return objectInspector;
    }
}
