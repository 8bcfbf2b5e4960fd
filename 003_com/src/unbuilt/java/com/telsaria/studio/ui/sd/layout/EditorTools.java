/*
 * Builds the side panel of the screen layout designer. It is a vertical split: the upper half
 * holds the layout editor and component hierarchy, and the lower half is a tab sheet with the
 * component palette and a properties editor. Selecting components in the hierarchy drives the
 * properties editor, the layout editor's active component and a page-selected event on the event
 * bus. Property edits come back through componentPropertyChange, which applies them and then
 * regenerates dependent values, such as table, data grid and field group columns, from the chosen
 * datasource. The palette can move out of the tab sheet into a panel at the front of the designer
 * and back again. Plugin-provided custom components are loaded once for the class and shared by
 * every instance.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.common.exception.DetailedException;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.EntityProperty;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DatasourceProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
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
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Field;
import com.vaadin.ui.Panel;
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

public class EditorTools extends VerticalSplitPanel implements
        PropertyChangeManager.ComponentPropertyListener {

    /**
     * Tab caption of the properties editor; the selection listener appends the focused component's
     * simple name to it and restores the bare caption when no single component is focused.
     */
    private static final String PROPERTIES_CAPTION = "PROPERTIES";

    private Logger log = LoggerFactory.getLogger(getClass());

    private App app;

    private RootComponent target;
    EventBus eventEngine;

    LayoutEditor editor;
    private ComponentHierarchy componentHierarchy;
    TabularPropertiesEditor propertiesEditor;
    ComponentPalette palette;

    private Screen screen;

    private NavigationListener codeNavigator;

    private boolean usingReversedPositioning = true;
    private ComponentModel ancestorModel;

    TabSheet propertiesAndPalletTabSheet;

    private final ScreenLayoutDesigner designer;

    /**
     * Set under the class lock in initComponentsFromPlugin, so the plugin extensions are queried
     * once for all instances; customComponents is then handed to the palette and hierarchy of
     * every EditorTools.
     */
    private static boolean customComponentsInitialized;
    private static List<CustomComponent> customComponents = new ArrayList<>();

    public EditorTools(App app, RootComponent target,
                       ComponentModel ancestorModel, ScreenLayoutDesigner designer,
                       EventBus eventEngine, ComponentInheritanceUpdater componentInheritanceUpdater) {

        this.app = app;
        this.target = target;
        this.eventEngine = eventEngine;

        // Must run before the palette and hierarchy are built, because both receive the shared
        // customComponents list.
        initComponentsFromPlugin();

        editor = new LayoutEditor(target, designer);
        palette = new ComponentPalette(designer, app, customComponents, eventEngine);

        // The palette's own detach and attach requests move it without touching the detach
        // button's icon or tooltip; only callers passing updateDetachButton true change those.
        palette.setDetachAttachListener(new ComponentPalette.DetachAttachListener() {
            @Override
            public void detach() {
                togglePalette(true, false);
            }

            @Override
            public void attach() {
                togglePalette(false, false);
            }
        });

        TestIds.setComponentId(palette, "LAYOUT_PANEL_SEARCH_CONTAINER");

        this.screen = designer.getScreen();
        this.codeNavigator = designer.getCodeNavigator();

        this.ancestorModel = ancestorModel;
        this.designer = designer;
        // Keeps the divider at least 30 pixels from the edge and starts it halfway; the true flag
        // makes the position count from the second, lower component.
        this.setMinSplitPosition(30, Unit.PIXELS);
        this.setSplitPosition(50F, Unit.PERCENTAGE, true);

        // Registers this instance, a ComponentPropertyListener, with the designer.
        designer.addListener(this);

        setStyleName("vaadineditortools");

        componentHierarchy = new ComponentHierarchy(target, editor, this, designer,
                componentInheritanceUpdater, customComponents);
        componentHierarchy.setWidth(100, Unit.PERCENTAGE);

        TestIds.setComponentId(componentHierarchy, "LAYOUT_PANEL_HIERARCHY_CONTAINER");

        Property.ValueChangeListener componentHierarchyVcl = new Property.ValueChangeListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Set<Component> selectedComponents = (Set<Component>) event.getProperty().getValue();
                // The properties editor is shown only for a single selection; with zero or several
                // selected components it is hidden, and the branches below also disable it.
                propertiesEditor.setVisible(selectedComponents.size() == 1);

                Component focusedComponent = selectedComponents.stream().findFirst().orElse(null);
                // propertiesEditor and the tab sheet are assigned further down in this
                // constructor; the listener reads them only when a selection change fires.
                TabSheet.Tab tab = propertiesAndPalletTabSheet.getTab(propertiesEditor);

                // Internal grid and horizontal layout helpers are skipped entirely, so the
                // caption, enabled state and bound component stay as they were for the previous
                // selection.
                if (focusedComponent instanceof InternalGridLayout
                        || focusedComponent instanceof InternalHorizontalLayout) {
                    return;
                }
                // With nothing, the root, or several components selected, the editor is disabled
                // and the caption loses its component suffix.
                if (focusedComponent == null
                        || focusedComponent instanceof RootComponent ||
                        selectedComponents.size() > 1) {
                    propertiesEditor.setEnabled(false);
                    if (tab != null) {
                        tab.setCaption(PROPERTIES_CAPTION);
                    }
                } else {
                    if (tab != null) {
                        // Selecting a component whose simple name is Button sets the caption to
                        // PROPERTIES (Button).
                        tab.setCaption(String.format("%s (%s)",
                                PROPERTIES_CAPTION,
                                ComponentModelMapper.getComponentSimpleName(focusedComponent)));
                    }

                    propertiesEditor.setEnabled(true);
                    propertiesEditor.setComponent(focusedComponent);
                    editor.setActiveComponent(focusedComponent);
                    Component parent = focusedComponent.getParent();
                    // When the component is a tab of a TabSheet, that tab is selected so the
                    // chosen component is the one displayed.
                    if (parent instanceof TabSheet) {
                        ((TabSheet) parent).setSelectedTab(focusedComponent);
                    }

                    // Announces the selection on the event bus with page id screen_page and the
                    // component's simple name; the last argument is passed as null.
                    eventEngine.publish(new PageSelectedEvent(this, "screen_page",
                            ComponentModelMapper.getComponentSimpleName(focusedComponent), null));
                }
            }
        };

        componentHierarchy.addValueChangeListener(componentHierarchyVcl);

        palette.setSizeFull();

        // The layout editor and hierarchy share one full-size CSS layout, which fills a vertical
        // layout with expand ratio 1 so it takes all of the upper split area.
        CssLayout layoutEditorPanel = new CssLayout();

        layoutEditorPanel.setSizeFull();
        layoutEditorPanel.setStyleName("v-component-hierarchy-panel");

        layoutEditorPanel.addComponent(editor);
        layoutEditorPanel.addComponent(componentHierarchy);

        componentHierarchy.setSizeFull();

        VerticalLayout layoutEditorAndHierarchyPanel = new VerticalLayout();
        layoutEditorAndHierarchyPanel.setSizeFull();
        layoutEditorAndHierarchyPanel.addComponent(layoutEditorPanel);
        layoutEditorAndHierarchyPanel.setExpandRatio(layoutEditorPanel, 1f);

        propertiesEditor = new TabularPropertiesEditor(app, this, componentInheritanceUpdater, designer);
        // Stays hidden until the hierarchy listener sees exactly one selected component.
        propertiesEditor.setVisible(false);
        TestIds.setComponentId(propertiesEditor, "LAYOUT_PANEL_PROPERTIES_EDITOR");

        propertiesAndPalletTabSheet = new TabSheet();
        TestIds.setComponentId(propertiesAndPalletTabSheet, "SECOND_CONTAINER_FROM_EDITOR_TOOLS");

        propertiesAndPalletTabSheet.setSizeFull();
        propertiesAndPalletTabSheet.addStyleName("palette-and-properties-container");

        // The palette tab is added first, so it sits at index 0, the same place togglePalette
        // reinserts it.
        setFirstComponent(layoutEditorAndHierarchyPanel);
        setSecondComponent(propertiesAndPalletTabSheet);
        propertiesAndPalletTabSheet.addTab(palette, "PALETTE");
        propertiesAndPalletTabSheet.addTab(propertiesEditor, PROPERTIES_CAPTION);
    }

    public App getApp() {
        return app;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * True only when a screen is set and it names an ancestor screen.
     */
    public boolean isScreenExtends() {
        return screen != null && screen.getAncestorScreen() != null;
    }

    public NavigationListener getCodeNavigator() {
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

    /**
     * Accepts one component or a Set of them and always hands the hierarchy a Set; a changed value
     * reaches the selection listener registered in the constructor.
     */
    public void setActiveComponent(Object component) {
        Set<?> components;
        if (component instanceof Set) {
            components = (Set<?>) component;
        } else {
            components = ImmutableSet.of(component);
        }
        componentHierarchy.setValue(components);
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

    public void setComponentId(Component component, String id) {
        // The old ID is captured first so a rejected new ID can be restored.
        String oldId = componentHierarchy.getComponentId(component, false);
        try {
            // The flag is true for the attempt and false for the restore below; the exception is
            // rethrown after the restore, so the caller still sees the rejection.
            componentHierarchy.setComponentId(component, id, true);
        } catch (IllegalArgumentException e) {
            // Revert ID and reset focus
            componentHierarchy.setComponentId(component, oldId, false);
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

    public Component findComponent(String componentId) {
        return componentHierarchy.getComponent(componentId);
    }

    public void refreshLayoutEditor() {
        // Only marks the editor for repaint on the next response; no model state changes.
        editor.markAsDirty();
    }

    public void openPropertiesTab() {
        propertiesAndPalletTabSheet.setSelectedTab(propertiesEditor);
    }

    public void openPaletteTab() {
        propertiesAndPalletTabSheet.setSelectedTab(palette);
    }

    /**
     * The ID property bypasses property.setValue and goes through the hierarchy. A blank value
     * resets the name to the component's simple type name and clears the ID. Otherwise the ID is
     * set before the name, so a rejected ID leaves the name untouched. A rejected ID is reported
     * here and rethrown as a DetailedException, like the failures of the other properties.
     */
    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object value) {
        if (ComponentProperties.ID.equals(property)) {
            try {
                // The cast assumes the ID value is a String; both null and an empty string take
                // the reset branch.
                if (StringUtils.isEmpty((String) value)) {
                    componentHierarchy.setComponentName(component, ComponentModelMapper.getComponentSimpleName(component),
                            true);
                    componentHierarchy.setComponentId(component, null, false);
                } else {
                    componentHierarchy.setComponentId(component, (String) value, false);
                    componentHierarchy.setComponentName(component, (String) value, true);
                }
            } catch (IllegalArgumentException e) {
                log.error("Unable to set property '" + property + "'", e);
                app.showNotification("Unable to set property '" + property + "'", e.getMessage());
                // Reset focus
                setActiveComponent(component);
                throw new DetailedException(e.getMessage());
            }
        } else {
            try {
                // Other properties set themselves on the component, and the dependent updates in
                // postPropertyChange run only if that set succeeds.
                property.setValue(component, value);
                postPropertyChange(component, property);
            } catch (NumberFormatException e) {
                log.error("Unable  to set property '" + property + "'", e);
                // A bare NumberFormatException is caught before the general handler, so the
                // notification names the rejected text: a value 12px that fails to parse shows
                // Invalid number '12px'.
                String message = "Invalid number '" + value + "'";
                app.showNotification("Unable to set property '" + property + "'", message);
                throw new DetailedException(message);
            } catch (Exception e) {
                log.error("Unable to set property '" + property + "'", e);
                String message;
                // Message choice: a wrapped NumberFormatException on a split position gets its own
                // text, an IllegalArgumentException shows its message, an
                // InvocationTargetException shows its target exception, and anything else shows
                // its toString.
                if (e.getCause() instanceof NumberFormatException &&
                        property instanceof SplitPositionComponentProperty) {
                    message = "Invalid split position value: " + value;
                } else if (e instanceof IllegalArgumentException) {
                    message = e.getMessage();
                } else {
                    message = e instanceof InvocationTargetException ?
                            ((InvocationTargetException) e).getTargetException().toString() :
                            e.toString();
                }
                app.showNotification("Unable to set property '" + property + "'", message);
                throw new DetailedException(message);
            }
        }
    }

    /**
     * Runs only after a successful property set and rewrites component properties that depend on
     * the new datasource value, then checks for a clash between the datasource and the options
     * datasource.
     */
    @SuppressWarnings("unchecked")
    private void postPropertyChange(Component component, ComponentProperty property) {
        // Update gui:Table / com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid columns
        if ((component instanceof Table && property == GuiComponentProperties.TABLE_DATASOURCE)
                || (component instanceof DataGrid && property == GuiComponentProperties.DATASOURCE)) {

            // Table and DataGrid pass true, so a datasource that cannot be found still yields two
            // fixed placeholder column names.
            Set<String> dsProperties = getDsProperties(property, component, true);

            TableColumns columns = new TableColumns();
            for (String pr : dsProperties) {
                TableColumn column = new TableColumn();
                // DataGrid columns carry the name in a property attribute and table columns in an
                // id attribute; datasource properties name and code give a Table two columns,
                // id=name and id=code.
                column.setPropertyValue(component instanceof DataGrid ? "property" : "id", pr);
                columns.getChildren().add(column);
            }

            // GroupTable must be tested before the generic Table case; being a Table, it would
            // otherwise pick TABLE_COLUMNS.
            Field field;
            if (component instanceof GroupTable) { // subclass of Table
                field = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.GROUP_TABLE_COLUMNS);
            } else if (component instanceof DataGrid) {
                field = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.DATA_GRID_COLUMNS);
            } else {
                field = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.TABLE_COLUMNS);
            }
            // When the properties editor has no field for this column property, the generated
            // columns are discarded.
            if (field != null) {
                //noinspection unchecked
                field.setValue(columns);
            }

        } else if (component instanceof FieldGroup && property == GuiComponentProperties.DATASOURCE) {
            // FieldGroup passes false, so an unresolved datasource yields an empty set instead of
            // placeholders.
            Set<String> dsProperties = getDsProperties(property, component, false);

            FieldsValue fields = new FieldsValue();
            // All generated fields go into a single column with a fixed width of 250px.
            FieldGroupColumn column = new FieldGroupColumn();
            column.setPropertyValue("width", "250px");

            for (String pr : dsProperties) {
                FieldGroupField fgField = new FieldGroupField();

                // set "property" or "id" attribute depending on the base projects group
                if (ProjectGroups.isBaseProjectsGroup(screen.getModule().getProject().getBaseProjectsGroup())) {
                    fgField.setPropertyValue("property", pr);
                } else {
                    fgField.setPropertyValue("id", pr);
                }

                column.getChildren().add(fgField);
            }

            Field field = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (field != null) {
                // An empty column is not added, so a datasource with no usable properties sets an
                // empty FieldsValue rather than one holding an empty column.
                if (!column.getChildren().isEmpty()) {
                    fields.getChildren().add(column);
                }

                //noinspection unchecked
                field.setValue(fields);
            }
        }

        // Check if optionsDatasource same as datasource
        if ((property instanceof DatasourceComponentProperty) &&
                (component instanceof DataAware && (component instanceof HasOptionsDatasource))) {
            // Only a warning; the new value stays applied. Blank datasources are ignored, so two
            // empty values do not trigger it.
            String datasource = ((DataAware) component).getDatasource();
            String optionsDatasource = ((HasOptionsDatasource) component).getOptionsDatasource();

            if (StringUtils.isNotBlank(datasource) && (datasource.equals(optionsDatasource))) {
                app.showNotification("WARNING", "datasource and optionsDatasource are the same for the component '"
                        + getComponentName(component) + "'");
            }
        }
    }

    /**
     * Extracts datasource property names for the given component.
     *
     * @param property    component's datasource property
     * @param component   component to extract properties
     * @param toStringSet true, if placeholder names should be returned when the datasource is not found
     * @return set of datasource property names
     */
    @SuppressWarnings("unchecked")
    private Set<String> getDsProperties(ComponentProperty property, Component component, boolean toStringSet) {
        // The lookup takes the first datasource whose ID equals the component's datasource
        // property value.
        List<Datasource> dataSources = (List<Datasource>) (List) screen.getAllDatasources();

        Datasource ds = null;
        String dsId = (String) property.getValue(component);
        for (Datasource dataSource : dataSources) {
            if (Objects.equals(dataSource.getId(), dsId)) {
                ds = dataSource;
                break;
            }
        }

        // LinkedHashSet keeps discovery order, which becomes column order, and drops duplicates
        // such as a meta property also listed in the view.
        Set<String> result = new LinkedHashSet<>();

        if (ds == null) {
            if (toStringSet) {
                result.add("a");
                result.add("b");
            }
            return result;
        } else if (ds.isKeyValueDs()) {
            List<DatasourceProperty> dsColumns = (List<DatasourceProperty>) (List) ds.getProperties();
            for (DatasourceProperty dsColumn : dsColumns) {
                result.add(dsColumn.getName());
            }
            return result;
        }

        Entity entity = ds.getEntity();

        // Check parent data source
        if (entity == null && (ds.getParent() != null && ds.getParent().getEntity() != null
                && !Strings.isNullOrEmpty(ds.getProperty()))) {
            EntityAttribute entityAttribute = ds.getParent().getEntity().findAttribute(ds.getProperty());
            if (entityAttribute != null && (entityAttribute.isClass() || entityAttribute.isEmbedded())) {
                entity = (Entity) entityAttribute.getType();
            }
        }

        // With still no entity the result is empty, even when toStringSet is true.
        if (entity == null) {
            return result;
        }

        View view = entity.findView(ds.getViewName());

        // Without a view, every attribute that is not system, system-level or a class reference is
        // listed; for non-persistent entities the id attribute is also left out.
        if (view == null) {
            boolean nonPersistent = entity.isNonPersistent();

            List<EntityAttribute> entityAttributes = (List<EntityAttribute>) (List) entity.getAllAttributes();
            for (EntityAttribute entityAttribute : entityAttributes) {
                if (!entityAttribute.isSystem() && !entityAttribute.isSystemLevel() && !entityAttribute.isClass()) {
                    if (!nonPersistent || !"id".equals(entityAttribute.getName())) {
                        result.add(entityAttribute.getName());
                    }
                }
            }
        } else {
            // With a view, a property is kept only when the entity has a matching attribute that
            // passes the same filters; then the entity's own meta properties are appended. View
            // properties name and owner, with owner a class attribute, plus meta property caption
            // give [name, caption].
            List<EntityProperty> viewProperties =
                    (List<EntityProperty>) (List) view.getAllProperties(screen.getModule().getProject());
            for (EntityProperty viewProperty : viewProperties) {
                String viewPropertyName = viewProperty.getName();
                EntityAttribute entityAttribute = entity.getAttribute(viewPropertyName);
                if (entityAttribute != null && !entityAttribute.isSystem()
                        && !entityAttribute.isSystemLevel() && !entityAttribute.isClass()) {
                    result.add(viewPropertyName);
                }
            }

            List<EntityAttribute> entityAttributes = (List<EntityAttribute>) (List) entity.getAttributes();
            for (EntityAttribute entityAttribute : entityAttributes) {
                if (entityAttribute.isMetaProperty()) {
                    result.add(entityAttribute.getName());
                }
            }
        }

        return result;
    }

    public LayoutEditor getLayoutEditor() {
        return editor;
    }

    /**
     * Finishes hierarchy setup, then expands the whole tree from the root component.
     */
    public void postInit() {
        componentHierarchy.postInit();
        componentHierarchy.expandItemsRecursively(target.getRoot());
    }

    @SuppressWarnings("unchecked")
    private void initComponentsFromPlugin() {
        // The class-level lock and the static flag make the plugin lookup happen once even if
        // several editors are built concurrently; the flag is set before loading, so a failure in
        // getExtensions or initComponentProperties is not retried.
        synchronized (EditorTools.class) {
            if (!customComponentsInitialized) {
                customComponentsInitialized = true;
                customComponents.clear();
                List<CustomComponent> customComponentsList =
                        (List<CustomComponent>) (List) app.getBean(PluginRegistry.class).getExtensions(app, "uiComponent");
                for (CustomComponent component : customComponentsList) {
                    customComponents.add(component);
                    // Each component's properties are initialized once, at load time, before the
                    // palette or hierarchy use it.
                    component.initComponentProperties();
                }
            }
        }
    }

    @Nullable
    private PaletteWrapPanel getPaletteWrap() {
        // The detached palette is recognised only as the designer's first child; a
        // PaletteWrapPanel anywhere else is not found.
        Component c = designer.getComponent(0);
        if (c instanceof PaletteWrapPanel) {
            return (PaletteWrapPanel) c;
        }
        return null;
    }

    /**
     * Moves the palette between the tab sheet (detached false) and a PaletteWrapPanel inserted as
     * the designer's first child (detached true).
     */
    public void togglePalette(boolean detached, boolean updateDetachButton) {
        PaletteWrapPanel paletteWrap = getPaletteWrap();

        if (detached) {
            // Removed from the tab sheet before the wrap panel adopts it as content; if a wrap
            // panel already exists none is created, so repeated detach calls leave one panel.
            propertiesAndPalletTabSheet.removeComponent(palette);
            if (paletteWrap == null) {
                paletteWrap = new PaletteWrapPanel();
                designer.addComponent(paletteWrap, 0);
                componentHierarchy.focus();
            }

        } else {
            if (paletteWrap != null) {
                designer.removeComponent(paletteWrap);
            }
            // Reinserted at index 0 and selected, so attaching returns the palette to its first
            // tab position.
            propertiesAndPalletTabSheet.addTab(palette, "PALETTE", null, 0);
            propertiesAndPalletTabSheet.setSelectedTab(palette);
            componentHierarchy.focus();
        }

        if (updateDetachButton) {
            // Detached shows the shrink icon and minimize tooltip; attached shows enlarge and
            // maximize.
            palette.getDetachBtn().setIcon(detached ? StudioIcon.SHRINK2 : StudioIcon.ENLARGE2);
            palette.getDetachBtn().setDescription(detached
                    ? app.getMessages().getMessage("ComponentPalette.minimize")
                    : app.getMessages().getMessage("ComponentPalette.maximize"));
        }
    }

    public PalettePosition getPalettePosition() {
        // Derived from the designer's children on every call rather than stored.
        return getPaletteWrap() == null ? PalettePosition.IN_TAB_SHEET : PalettePosition.LEFT;
    }

    public enum PalettePosition {
        LEFT,
        IN_TAB_SHEET
    }

    /**
     * An inner class, so it can use the enclosing instance's palette; the fixed 255-pixel width
     * and full height make the detached palette a narrow column placed first in the designer.
     */
    class PaletteWrapPanel extends Panel {
        public PaletteWrapPanel() {
            super();
            setContent(palette);
            setWidth(255, Unit.PIXELS);
            setHeight(100, Unit.PERCENTAGE);
            setCaption("PALETTE");
            setStyleName("palette-free-mode");
        }
    }
}
