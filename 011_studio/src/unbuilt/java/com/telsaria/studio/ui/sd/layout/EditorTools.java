/*
 * Builds the screen designer's side panel as a vertical split: the top holds the layout editor and
 * the component hierarchy tree, and the bottom is a tab sheet with the component palette and the
 * properties editor. Component names, ids and selection are all delegated to the hierarchy tree.
 * Property edits arrive through componentPropertyChange, which writes the value and then lets
 * postPropertyChange fill default column or field lists from the chosen datasource via
 * getDsProperties. Plugin components are loaded into a static list shared by every instance before
 * the palette and hierarchy are built from it. The palette can be moved out into a panel at the
 * front of the designer and back again as the first tab.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.common.exception.ConfigurationException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.KeyValueProperty;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.screendesign.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Field;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor registers each instance with the designer as its listener, so property edits
 * reach componentPropertyChange.
 */
public class EditorTools extends VerticalSplitPanel
        implements PropertyChangeManager.ComponentPropertyListener {

    /**
     * Caption of the properties tab; the palette tab uses the literal "PALETTE" both in the
     * constructor and when togglePalette reinserts it.
     */
    private static final String PROPERTIES_CAPTION = "PROPERTIES";

    private Logger log = LoggerFactory.getLogger(getClass());

    private App app;

    private RootComponent target;
    private ComponentHierarchy componentHierarchy;
    private Screen screen;
    private CodeNavigator codeNavigator;
    /**
     * Also hosts the detached palette: getPaletteWrap looks for the wrap panel as the designer's
     * first child.
     */
    private final ScreenLayoutDesigner designer;
    /**
     * Model of the inherited layout, supplied by the caller and only handed out through
     * getAncestorModel.
     */
    private ComponentModel ancestorModel;

    EventBus eventEngine;
    LayoutEditor editor;
    TabularPropertiesEditor propertiesEditor;
    ComponentPalette palette;
    TabSheet propertiesAndPalletTabSheet;


    private boolean usingReversedPositioning = true;

    /**
     * Shared by all instances: the flag and the list are written only inside the class-level lock
     * in initComponentsFromPlugin, and the list is then passed to the palette and hierarchy.
     */
    private static boolean customComponentsInitialized;
    private static List<CustomComponent> customComponents = new ArrayList<>();


    public EditorTools(App app, RootComponent target, ComponentModel ancestorModel, ScreenLayoutDesigner designer, EventBus eventEngine,
                       ComponentInheritanceUpdater componentInheritanceUpdater) {
        this.app = app;
        this.target = target;
        this.eventEngine = eventEngine;

        // Must run before the palette and hierarchy are created, because both are given the
        // customComponents list.
        initComponentsFromPlugin();

        this.editor = new LayoutEditor(target, designer);

        this.palette = new ComponentPalette(designer, app, customComponents, eventEngine);
        // When the palette reports a detach or reattach, togglePalette moves it between the tab
        // sheet and the designer.
        this.palette.setDetachAttachListener(detached ->
                togglePalette(detached));

        ComponentIds.register(palette, "LAYOUT_PANEL_SEARCH_CONTAINER");

        screen = designer.getScreen();
        codeNavigator = designer.getCodeNavigator();
        this.ancestorModel = ancestorModel;
        this.designer = designer;

        // The split cannot shrink below 30 pixels; the final true measures the 50 percent position
        // from the second (bottom) component.
        setMinSplitPosition(30, Unit.PIXELS);
        setSplitPosition(50, Unit.PERCENTAGE, true);
        designer.addListener(this);
        setStyleName("vaadineditortools");

        // The hierarchy gets the editor and this panel so it can drive selection and naming for
        // both.
        this.componentHierarchy = new ComponentHierarchy(target, editor, this, designer, componentInheritanceUpdater, customComponents);

        componentHierarchy.setWidth(100, Unit.PERCENTAGE);
        ComponentIds.register(componentHierarchy, "LAYOUT_PANEL_HIERARCHY_CONTAINER");
        // Tree selection changes are handled by a separate listener that receives this panel.
        componentHierarchy.addValueChangeListener(
                new ComponentHierarchyChangeListener(this));

        palette.setSizeFull();
        CssLayout container = new CssLayout();
        container.setSizeFull();

        container.setStyleName("v-component-hierarchy-panel");
        // Editor and hierarchy share one CssLayout, which the left layout then expands to fill its
        // height.
        container.addComponent(editor);

        container.addComponent(componentHierarchy);
        componentHierarchy.setSizeFull();

        VerticalLayout leftLayoutPanel = new VerticalLayout();
        leftLayoutPanel.setSizeFull();
        leftLayoutPanel.addComponent(container);
        leftLayoutPanel.setExpandRatio(container, 1);

        propertiesEditor = new TabularPropertiesEditor(app, this, componentInheritanceUpdater, designer);
        // Starts hidden inside its tab.
        propertiesEditor.setVisible(false);
        ComponentIds.register(propertiesEditor, "LAYOUT_PANEL_PROPERTIES_EDITOR");

        propertiesAndPalletTabSheet = new TabSheet();
        ComponentIds.register(propertiesAndPalletTabSheet, "SECOND_CONTAINER_FROM_EDITOR_TOOLS");
        propertiesAndPalletTabSheet.setSizeFull();
        propertiesAndPalletTabSheet.addStyleName("palette-and-properties-container");
        setFirstComponent(leftLayoutPanel);
        setSecondComponent(propertiesAndPalletTabSheet);

        // The palette is added first so it is tab 0; togglePalette restores that position when it
        // is reattached.
        propertiesAndPalletTabSheet.addTab(palette, "PALETTE");
        propertiesAndPalletTabSheet.addTab(propertiesEditor, PROPERTIES_CAPTION);
    }

    public App getApp() {
        return app;
    }

    public Screen getScreen() {
        return screen;
    }

    public boolean isScreenExtends() {
        // True only when a screen is loaded and it names an ancestor screen.
        return screen != null && screen.getAncestorScreen() != null;
    }

    public CodeNavigator getCodeNavigator() {
        return codeNavigator;
    }

    public ComponentPalette getComponentPalette() {
        return palette;
    }

    public ComponentHierarchy getComponentHierarchy() {
        return componentHierarchy;
    }

    public TabularPropertiesEditor getPropertiesEditor() {
        return propertiesEditor;
    }

    public void setActiveComponent(Component component) {
        // Makes the component the single selected tree item, which fires the tree's value change
        // listener.
        componentHierarchy.setValue(ImmutableSet.of(component));
    }

    public String getComponentName(Component component) {
        return componentHierarchy.getComponentName(component);
    }


    public String getComponentId(Component component) {
        return componentHierarchy.getComponentId(component, false);
    }

    public void setComponentName(Component component, String name) {
        componentHierarchy.setComponentName(component, name);
    }

    /**
     * Keeps the current id so that, if the hierarchy rejects the new one with
     * IllegalArgumentException, the old id is put back and the component reselected before the
     * exception reaches the caller.
     */
    public void setComponentId(Component component, String name) {
        String prevName = componentHierarchy.getComponentId(component, false);

        try {
            componentHierarchy.setComponentId(component, name, true);
        } catch (IllegalArgumentException e) {
            componentHierarchy.setComponentId(component, prevName, false);
            setActiveComponent(component);

            throw e;
        }
    }

    public ComponentModel getAncestorModel() {
        return ancestorModel;
    }

    public Component getRootComponent() {
        return target.getRoot();
    }

    public Component findComponent(String id) {
        return componentHierarchy.getComponent(id);
    }

    public void refreshLayoutEditor() {
        // Marks the editor for repaint so the client redraws it with changed property values.
        editor.markAsDirty();
    }

    public void openPropertiesTab() {
        propertiesAndPalletTabSheet.setSelectedTab(propertiesEditor);
    }

    public void openPaletteTab() {
        propertiesAndPalletTabSheet.setSelectedTab(palette);
    }

    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object value) {
        // The id is not written to the component directly but through the hierarchy. An empty
        // value clears the id and names the node by the component's simple type name; otherwise
        // the id is set first, so a rejected id throws before the name changes.
        if (ComponentProperties.ID.equals(property)) {
            try {
                if (StringUtils.isEmpty((String) value)) {
                    componentHierarchy.setComponentName(component, ComponentModelMapper.getComponentSimpleName(component), true);
                    componentHierarchy.setComponentId(component, null, false);
                } else {
                    componentHierarchy.setComponentId(component, (String) value, false);
                    componentHierarchy.setComponentName(component, (String) value, true);
                }
            } catch (IllegalArgumentException e) {
                log.error("Unable to set property '" + property + "'", e);
                app.showTrayNotificationWithDescription("Unable to set property '" + property + "'", e.getMessage());
                // Reset focus
                setActiveComponent(component);
                throw new ConfigurationException(e.getMessage());
            }
        } else {
            try {
                // Any other property is written straight to the component, and derived defaults
                // are filled in only if that write succeeds.
                property.setValue(component, value);
                postPropertyChange(component, property);
            } catch (NumberFormatException e) {
                log.error("Unable  to set property '" + property + "'", e);
                String message = "Invalid number '" + value + "'";
                app.showTrayNotificationWithDescription("Unable to set property '" + property + "'", message);

                throw new ConfigurationException(message);
            } catch (Exception e) {
                log.error("Unable to set property '" + property + "'", e);
                // Picks the user-facing text: a split position whose setter wraps a
                // NumberFormatException gives "Invalid split position value: 12x", an
                // IllegalArgumentException keeps its own message, and a reflective call shows the
                // wrapped target exception instead of the wrapper.
                String message;
                if (e.getCause() instanceof NumberFormatException
                        && property instanceof SplitPositionComponentProperty) {
                    message = "Invalid split position value: " + value;
                } else if (e instanceof IllegalArgumentException) {
                    message = e.getMessage();
                } else {
                    message = (e instanceof InvocationTargetException)
                            ? ((InvocationTargetException) e).getTargetException().toString()
                            : e.toString();
                }
                app.showTrayNotificationWithDescription("Unable to set property '" + property + "'", message);

                throw new ConfigurationException(message);
            }
        }
    }

    private void postPropertyChange(Component component, ComponentProperty property) {
        // Tables react to TABLE_DATASOURCE while data grids and field groups react to the generic
        // DATASOURCE property.
        if ((component instanceof Table && property == GuiComponentProperties.TABLE_DATASOURCE) ||
                (component instanceof DataGrid && property == GuiComponentProperties.DATASOURCE)) {

            // Tables and grids ask for the two fallback names when the datasource cannot be found.
            Set<String> properties = getDsProperties(property, component, true);

            TableColumns columns = new TableColumns();
            for (String propertyName : properties) {
                TableColumn column = new TableColumn();
                // Grid columns are keyed by "property", table columns by "id"; a datasource with
                // attributes name and email yields two columns, e.g. id=name and id=email.
                String key = component instanceof DataGrid ? "property" : "id";
                column.setPropertyValue(key, propertyName);
                columns.getChildren().add(column);
            }

            Field columnListField;
            // GroupTable is tested before the generic table branch so it gets its own columns
            // field.
            if (component instanceof GroupTable) {
                columnListField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.GROUP_TABLE_COLUMNS);
            } else if (component instanceof DataGrid) {
                columnListField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.DATA_GRID_COLUMNS);
            } else {
                columnListField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.TABLE_COLUMNS);
            }
            // With no editor field for that property, the computed columns are discarded.
            if (columnListField != null) {
                columnListField.setValue(columns);
            }
        } else if (component instanceof FieldGroup &&
                property == GuiComponentProperties.DATASOURCE) {

            Set<String> properties = getDsProperties(property, component, false);

            FieldsValue fieldsProperty = new FieldsValue();
            // All generated fields go into one column fixed at 250px wide.
            FieldGroupColumn column = new FieldGroupColumn();
            column.setPropertyValue("width", "250px");
            for (String propertyName : properties) {
                FieldGroupField field = new FieldGroupField();
                // Projects in the base group key each field by "property", all others by "id".
                if (ProjectGroups.isBaseGroup(screen.getModule().getProject().getBaseProjectsGroup())) {
                    field.setPropertyValue("property", propertyName);
                } else {
                    field.setPropertyValue("id", propertyName);
                }
                column.getChildren().add(field);
            }

            Field propertiesField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (propertiesField != null) {
                // An empty column is left out, so a datasource with no properties sets the field
                // list to an empty value.
                if (!column.getChildren().isEmpty()) {
                    fieldsProperty.getChildren().add(column);
                }
                propertiesField.setValue(fieldsProperty);
            }
        }

        // Runs after any datasource change on a component that has both a data and an options
        // datasource, independent of the branches above.
        if (property instanceof DatasourceComponentProperty
                && component instanceof DataAware
                && component instanceof HasOptionsDatasource) {
            String datasourceId = ((DataAware) component).getDatasource();
            String optionsDatasourceId = ((HasOptionsDatasource) component).getOptionsDatasource();

            // E.g. both set to "ordersDs" triggers the warning; a blank datasource never does.
            if (StringUtils.isNotBlank(datasourceId) && datasourceId.equals(optionsDatasourceId)) {
                app.showTrayNotificationWithDescription("WARNING", "datasource and optionsDatasource are the " +
                        "same for the component '" + getComponentName(component) + "'");
            }
        }
    }

    /**
     * Finds the datasource named by the property's current value on the component and returns its
     * property names in discovery order, with duplicates dropped by the LinkedHashSet.
     */
    private Set<String> getDsProperties(ComponentProperty property, Component component, boolean includeDefaults) {
        Set<String> properties = new LinkedHashSet<>();

        List<Datasource> datasources = screen.getAllDatasources();

        String componentDsId = (String) property.getValue(component);

        Datasource datasource = null;
        for (Datasource ds : datasources) {
            if (Objects.equals(ds.getId(), componentDsId)) {
                datasource = ds;
                break;
            }
        }
        // No matching datasource: tables and grids get the two fixed names "a" and "b", field
        // groups get an empty set.
        if (datasource == null) {
            if (includeDefaults) {
                properties.add("a");
                properties.add("b");
            }
            return properties;
        }

        // Key-value datasources contribute their declared key names only.
        if (datasource.isKeyValueDs()) {
            // Key-value datasource
            // Add all properties (keys)
            for (KeyValueProperty keyValueProperty : datasource.getProperties()) {
                properties.add(keyValueProperty.getName());
            }
            return properties;
        } else {
            // It's regular entity DS
            // Add all attributes from loaded view or entity metaClass
            EntityModel metaClass = datasource.getEntity();
            // A nested datasource without its own entity takes the type of the parent entity's
            // attribute named by its property, but only when that attribute is a class or embedded
            // type.
            if (metaClass == null && datasource.getParent() != null && datasource.getParent().getEntity() != null &&
                    !Strings.isNullOrEmpty(datasource.getProperty())) {

                Attribute parentAttr = datasource.getParent().getEntity().getAttribute(datasource.getProperty());
                if (parentAttr != null && (parentAttr.isClass() || parentAttr.isEmbedded())) {
                    metaClass = (EntityModel) parentAttr.getType();
                }
            }

            if (metaClass != null) {
                View view = metaClass.findView(datasource.getViewName());
                // Without a matching view, every attribute that is not system, system-level or a
                // class reference is used, and "id" is dropped when the metadata service says it
                // should be skipped.
                if (view == null) {
                    boolean skipIdAttribute = DbMetadataService.shouldSkipId(metaClass);
                    for (Attribute attribute : metaClass.getAllAttributes()) {
                        if (!attribute.isSystem()
                                && !attribute.isSystemLevel()
                                && !attribute.isClass()) {
                            if (skipIdAttribute) {
                                if (!"id".equals(attribute.getName())) {
                                    properties.add(attribute.getName());
                                }
                            } else {
                                properties.add(attribute.getName());
                            }
                        }
                    }
                } else {
                    // With a view, view properties are kept in view order when they resolve to an
                    // attribute that is not system, system-level or a class reference.
                    for (ViewProperty prop : view.getViewProperties(screen.getModule().getProject())) {
                        String propName = prop.getName();
                        Attribute attribute = metaClass.findAttribute(propName);
                        if (attribute != null
                                && !attribute.isSystem()
                                && !attribute.isSystemLevel()
                                && !attribute.isClass()) {
                            properties.add(propName);
                        }
                    }

                    // Add meta properties
                    for (Attribute metaProperty : metaClass.getAttributes()) {
                        if (metaProperty.isMetaProperty()) {
                            properties.add(metaProperty.getName());
                        }
                    }
                }

            }
            return properties;
        }
    }

    public LayoutEditor getLayoutEditor() {
        return this.editor;
    }

    /**
     * Initializes the hierarchy and expands its tree from the layout root down.
     */
    public void postInit() {
        componentHierarchy.postInit();
        componentHierarchy.expandItemsRecursively(target.getRoot());
    }

    private void initComponentsFromPlugin() {
        // The flag is checked and set under the class lock, so only the first instance loads
        // plugin components and later ones reuse the shared list.
        synchronized (EditorTools.class) {
            if (!customComponentsInitialized) {
                customComponentsInitialized = true;
                customComponents.clear();

                PluginManager manager = app.getBean(PluginManager.class);
                List<CustomComponent> componentClasses = manager.getExtensions(app, "uiComponent");
                for (CustomComponent component : componentClasses) {
                    customComponents.add(component);
                    // Each plugin component sets up its property definitions once, as it is added.
                    component.initComponentProperties();
                }
            }
        }
    }

    @Nullable
    private PaletteWrapPanel getPaletteWrap() {
        // A detached palette is recognized only by being the designer's component at index 0.
        Component firstComponent = designer.getComponent(0);
        if (firstComponent instanceof PaletteWrapPanel) {
            return (PaletteWrapPanel) firstComponent;
        }
        return null;
    }

    public void togglePalette(boolean detached) {
        PaletteWrapPanel wrapPanel = getPaletteWrap();
        // Detaching removes the palette tab and creates a wrap panel only when none exists, so
        // repeated detaches do not stack panels.
        if (detached) {
            propertiesAndPalletTabSheet.removeComponent(palette);
            if (wrapPanel == null) {
                wrapPanel = new PaletteWrapPanel(this);
                designer.addComponent(wrapPanel, 0);
                componentHierarchy.focus();
            }
        } else {
            // Reattaching removes any wrap panel, reinserts the palette as the first tab with no
            // icon and selects it.
            if (wrapPanel != null)
                designer.removeComponent(wrapPanel);
            propertiesAndPalletTabSheet.addTab(palette, "PALETTE", null, 0);
            propertiesAndPalletTabSheet.setSelectedTab(palette);
            componentHierarchy.focus();
        }
    }
}
