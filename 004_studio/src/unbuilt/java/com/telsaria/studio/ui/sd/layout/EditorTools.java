/*
 * Builds the tools side of the layout designer as a vertical split: the upper half holds the
 * layout editor and component hierarchy, the lower half a tab sheet with the palette and
 * properties editor. Hierarchy selections flow through ComponentHierarchyChangeListener, which
 * uses the package-visible fields. Property edits arrive in componentPropertyChange, which applies
 * them, keeps hierarchy names and ids in step and, for a new table or field-group datasource,
 * refills the column or field editors from the datasource's entity. Panel-lock events move the
 * palette between the tab sheet and a wrap panel in the designer.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.common.events.PanelsLockedEvent;
import com.telsaria.studio.common.exceptions.PropertyValueException;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.screennavigator.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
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
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Field;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tools panel of the layout designer: the component hierarchy on top,
 * the palette and properties tabs below.
 */
public class EditorTools extends VerticalSplitPanel implements PropertyChangeManager.ComponentPropertyListener {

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

    TabSheet propertiesAndPalletTabSheet;

    private final ScreenLayoutDesigner designer;
    
    private boolean usingReversedPositioning = true; 
    
    private ComponentModel ancestorModel;

    /**
     * Static, so plugin components are loaded at most once per JVM and the same list is handed to
     * the palette and hierarchy of every EditorTools instance.
     */
    private static boolean customComponentsInitialized = false;

    private static List<CustomComponent> customComponents = new ArrayList<>();

    public EditorTools(App app, RootComponent target, ComponentModel ancestorModel, ScreenLayoutDesigner designer,
                       EventBus eventEngine, InheritanceManager inheritanceManager) {
        this.app = app;
        this.target = target;
        this.eventEngine = eventEngine;

        // Must run before the palette and hierarchy are built, because both receive the shared
        // customComponents list.
        initComponentsFromPlugin();
        editor = new LayoutEditor(target, designer);

        palette = new ComponentPalette(designer, app, customComponents);
        ComponentIds.assignId(palette, "LAYOUT_PANEL_SEARCH_CONTAINER");

        this.screen = designer.getScreen();
        this.codeNavigator = designer.getCodeNavigator();
        this.ancestorModel = ancestorModel;
        this.designer = designer;

        setMinSplitPosition(30, Unit.PIXELS);
        // The final true makes the 50% count from the opposite edge, and the 30 px minimum keeps
        // the upper half from collapsing fully.
        setSplitPosition(50, Unit.PERCENTAGE, true);

        eventEngine.register(this);
        designer.addListener(this);
        setStyleName("vaadineditortools");

        componentHierarchy = new ComponentHierarchy(target, editor, this,
                designer, inheritanceManager, customComponents);
        componentHierarchy.setWidth(100, Unit.PERCENTAGE);
        ComponentIds.assignId(componentHierarchy, "LAYOUT_PANEL_HIERARCHY_CONTAINER");
        // Selecting an item in the hierarchy is what feeds the properties editor and layout
        // editor; see ComponentHierarchyChangeListener.
        componentHierarchy.addValueChangeListener(new ComponentHierarchyChangeListener(this));

        palette.setSizeFull();
        CssLayout topLayout = new CssLayout();
        topLayout.setSizeFull();
        topLayout.setStyleName("v-component-hierarchy-panel");
        topLayout.addComponent(editor);
        topLayout.addComponent(componentHierarchy);
        componentHierarchy.setSizeFull();

        VerticalLayout hierarchyLayout = new VerticalLayout();
        hierarchyLayout.setSizeFull();
        hierarchyLayout.addComponent(topLayout);
        hierarchyLayout.setExpandRatio(topLayout, 1);

        propertiesEditor = new TabularPropertiesEditor(app, this, inheritanceManager, designer);
        ComponentIds.assignId(propertiesEditor, "LAYOUT_PANEL_PROPERTIES_EDITOR");

        propertiesAndPalletTabSheet = new TabSheet();
        ComponentIds.assignId(propertiesAndPalletTabSheet, "SECOND_CONTAINER_FROM_EDITOR_TOOLS");
        propertiesAndPalletTabSheet.setSizeFull();
        propertiesAndPalletTabSheet.addStyleName("palette-and-properties-container");

        setFirstComponent(hierarchyLayout);
        setSecondComponent(propertiesAndPalletTabSheet);

        // Palette is added first, so it is tab 0 and properties tab 1; onFreeModeSwitched relies
        // on reinserting the palette at index 0.
        propertiesAndPalletTabSheet.addTab(palette, "PALETTE");
        propertiesAndPalletTabSheet.addTab(propertiesEditor, "PROPERTIES");
    }

    public App getApp() {
        return app;
    }

    public Screen getScreen() {
        return screen;
    }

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

    public void setActiveComponent(Component component) {
        componentHierarchy.setValue(component);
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
     * On a rejected id the old id is written back with the second flag false, the hierarchy
     * selection is re-applied to refresh the view, and the exception still reaches the caller.
     */
    public void setComponentId(Component component, String newId) {
        String oldId = componentHierarchy.getComponentId(component,false);
        try {
            componentHierarchy.setComponentId(component, newId, true);
        } catch (IllegalArgumentException e) {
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
        editor.markAsDirty();
    }

    public void openPropertiesTab() {
        propertiesAndPalletTabSheet.setSelectedTab(propertiesEditor);
    }

    /**
     * The ID property is handled only through the hierarchy, not through property.setValue. All
     * other properties are written to the component and may trigger follow-up updates, and any
     * failure is logged, shown as a tray message and rethrown as PropertyValueException.
     */
    @Override
    public void componentPropertyChange(final Component owner, ComponentProperty property, Object value) {
        if (ComponentProperties.ID.equals(property)) {
            try {
                // An empty id falls back to the component's simple type name as its display name
                // and clears the id. Otherwise the id is set first, so if the hierarchy rejects
                // it, the name is left untouched.
                if (StringUtils.isEmpty((String) value)) {
                    setComponentName(owner, ComponentModelMapper.getComponentSimpleName(owner));
                    componentHierarchy.setComponentId(owner, null, false);
                } else {
                    componentHierarchy.setComponentId(owner, (String) value, false);
                    setComponentName(owner, (String) value);
                }
            } catch (IllegalArgumentException e) {
                log.error("Unable to set property '" + property + "'", e);
                app.showTrayMessageWithDescription("Unable to set property '" + property + "'", e.getMessage());
                // Reset focus
                setActiveComponent(owner);
                throw new PropertyValueException(e.getMessage());
            }
        } else {
            try {
                property.setValue(owner, value);

                postPropertyChange(owner, property);

            }  catch (NumberFormatException e) {
                log.error("Unable  to set property '" + property + "'", e);
                String errorMessage = "Invalid number '" + value + "'";
                app.showTrayMessageWithDescription("Unable to set property '" + property + "'", errorMessage);
                throw new PropertyValueException(errorMessage);
            } catch (Exception e) {
                log.error("Unable to set property '" + property + "'", e);
                String errorMessage;
                // A parse failure wrapped in another exception on a split position gets its own
                // message. IllegalArgumentException keeps its own message, and for reflective
                // calls the target exception is shown instead of the wrapper.
                if (e.getCause() instanceof NumberFormatException && property instanceof SplitPositionComponentProperty){
                    errorMessage = "Invalid split position value: " + value;
                } else if (e instanceof IllegalArgumentException) {
                    errorMessage = e.getMessage();
                } else {
                    errorMessage = e instanceof InvocationTargetException ?
                            ((InvocationTargetException) e).getTargetException().toString() : e.toString();
                }
                app.showTrayMessageWithDescription("Unable to set property '" + property + "'", errorMessage);
                throw new PropertyValueException(errorMessage);
            }
        }
    }

    /**
     * Runs only after a successful setValue, and only for a table datasource, a field group
     * datasource, or any datasource property on a component that also has an options datasource.
     */
    private void postPropertyChange(final Component owner, ComponentProperty property) {
        if (owner instanceof Table && property == GuiComponentProperties.TABLE_DATASOURCE) {
            final Set<String> dsProperties = getDsProperties(property, owner, true);

            TableColumns columns = new TableColumns();
            // Each datasource property becomes one table column whose id is the property name, in
            // the order getDsProperties returned.
            for (String dsProperty : dsProperties) {
                TableColumn column = new TableColumn();
                column.setPropertyValue("id", dsProperty);
                columns.getChildren().add(column);
            }

            Field columnsField;
            // GroupTable owners write to the GROUP_TABLE_COLUMNS editor field, all other tables to
            // TABLE_COLUMNS.
            if (owner instanceof GroupTable)
                columnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.GROUP_TABLE_COLUMNS);
            else
                columnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.TABLE_COLUMNS);
            // A missing editor field means the properties editor does not show that property, so
            // the new columns are dropped.
            if (columnsField != null) {
                //noinspection unchecked
                columnsField.setValue(columns);
            }

        } else if (owner instanceof FieldGroup && property == GuiComponentProperties.DATASOURCE) {
            // Unlike the table path, no default names are added when the datasource id matches
            // nothing.
            final Set<String> dsProperties = getDsProperties(property, owner, false);

            FieldsValue fields = new FieldsValue();
            FieldGroupColumn column = new FieldGroupColumn();
            // All fields go into one column of fixed width 250px.
            column.setPropertyValue("width", "250px");
            for (String dsProperty : dsProperties) {
                FieldGroupField field = new FieldGroupField();
                field.setPropertyValue("id", dsProperty);
                column.getChildren().add(field);
            }

            Field fieldsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (fieldsField != null) {
                // An empty column is left out, so a datasource with no usable properties yields a
                // FieldsValue with no columns rather than one empty column.
                if (!column.getChildren().isEmpty())
                    fields.getChildren().add(column);

                //noinspection unchecked
                fieldsField.setValue(fields);
            }
        }

        if (property instanceof DatasourceComponentProperty
                && owner instanceof DataAware 
                && owner instanceof HasOptionsDatasource) {
            final String datasource = ((DataAware) owner).getDatasource();
            final String optionsDatasource = ((HasOptionsDatasource) owner).getOptionsDatasource();

            // Only a non-blank datasource equal to the options datasource triggers the warning;
            // the property change itself still stands.
            if (StringUtils.isNotBlank(datasource) && datasource.equals(optionsDatasource)) {
                app.showTrayMessageWithDescription("WARNING",
                        "datasource and optionsDatasource are the same for the component '"
                                + getComponentName(owner) + "'");
            }
        }
    }

    /**
     * Finds the datasource whose id equals the owner's current value of the property and returns
     * its usable property names in insertion order without duplicates. If none matches, the result
     * is empty, or the two fixed names when addDefaultsIfMissing is true.
     */
    private Set<String> getDsProperties(ComponentProperty property, Component owner, boolean addDefaultsIfMissing) {
        List<Datasource> allDatasources = screen.getAllDatasources();

        Datasource ds = null;
        String dsId = (String) property.getValue(owner);
        for (Datasource datasource : allDatasources) {
            if (Objects.equals(datasource.getId(), dsId)) {
                ds = datasource;
                break;
            }
        }

        Set<String> dsProperties = new LinkedHashSet<>();
        if (ds != null) {
            Entity entity = ds.getEntity();
            // A datasource without its own entity is resolved through its parent: e.g. parent
            // entity with attribute "address" and ds property "address" uses that attribute's type
            // if it is a class or embedded attribute.
            if (entity == null && ds.getParent() != null && ds.getParent().getEntity() != null && !Strings.isNullOrEmpty(ds.getProperty())) {
                Attribute ra = ds.getParent().getEntity().findAttribute(ds.getProperty());
                if (ra != null && (ra.isClass() || ra.isEmbedded())) {
                    entity = (Entity) ra.getType();
                }
            }
            if (entity != null) {
                ViewDescriptor view = entity.findView(ds.getViewName());
                // Without a view, every attribute that is neither system, system-level nor
                // class-typed is taken.
                if (view == null) {
                    for (Attribute attribute : entity.getAllAttributes()) {
                        if (!attribute.isSystem() && !attribute.isSystemLevel() && !attribute.isClass()) {
                            dsProperties.add(attribute.getName());
                        }
                    }
                } else {
                    // With a view, only view properties that exist on the entity as plain
                    // attributes are kept. Meta properties from getAttributes are then appended
                    // after them, and the set drops any already present.
                    Collection<ViewProperty> columns = view.getAllProperties(screen.getModule().getProject());
                    for (ViewProperty p : columns) {
                        String pName = p.getName();

                        Attribute attribute = entity.getAttribute(pName);
                        if (attribute != null && !attribute.isSystem() && !attribute.isSystemLevel()
                                && !attribute.isClass()) {
                            dsProperties.add(pName);
                        }
                    }

                    for (Attribute attribute : entity.getAttributes()) {
                        if (attribute.isMetaProperty()) {
                            dsProperties.add(attribute.getName());
                        }
                    }
                }
            }
        } else if (addDefaultsIfMissing) {
            dsProperties.add("a");
            dsProperties.add("b");
        }
        return dsProperties;
    }

    public LayoutEditor getLayoutEditor() {
        return editor;
    }

    /**
     * Expected after construction: it finishes hierarchy setup and then expands the tree from the
     * root.
     */
    public void postInit() {
        componentHierarchy.postInit();
        componentHierarchy.expandItemsRecursively(target.getRoot());
    }

    private void initComponentsFromPlugin() {
        // The class lock guards the static flag and list across concurrent instances. The flag is
        // set before loading, so a failing plugin lookup is not retried by later instances.
        synchronized (EditorTools.class) {
            if (!customComponentsInitialized) {
                customComponentsInitialized = true;

                customComponents.clear();
                List<CustomComponent> uiComponents =
                        app.getRequiredBean(PluginManager.class).getExtensions(app, "uiComponent");
                for (CustomComponent plugin : uiComponents) {
                    customComponents.add(plugin);
                    // Each plugin's component properties are initialised once here, when it is
                    // added to the shared list.
                    plugin.initComponentProperties();
                }

            }
        }
    }

    @Nullable
    private PaletteWrapPanel getPaletteWrap() {
        // A wrap panel, when present, is always inserted at designer index 0 by
        // onFreeModeSwitched, so only that slot is checked.
        Component layoutChild = designer.getComponent(0);
        if (layoutChild instanceof PaletteWrapPanel) {
            return ((PaletteWrapPanel) layoutChild);
        }
        return null;
    }

    @Subscribe
    public void onFreeModeSwitched(PanelsLockedEvent event) {
        // A repeated free-mode event is ignored, so an existing wrap panel is not touched again.
        if (event.isRepeated() && event.isFreeMode())
            return;

        PaletteWrapPanel paletteWrap = getPaletteWrap();
        if (event.isFreeMode()) {
            propertiesAndPalletTabSheet.removeComponent(palette);

            // The wrap panel is only created when none is at index 0, so free mode never stacks
            // two of them.
            if (paletteWrap == null) {
                PaletteWrapPanel wrap = new PaletteWrapPanel(this);
                designer.addComponent(wrap, 0);
                componentHierarchy.focus();
            }
        } else {
            if (paletteWrap != null) {
                designer.removeComponent(paletteWrap);
            }
            // Back in locked mode the palette returns as the first tab, ahead of PROPERTIES.
            propertiesAndPalletTabSheet.addTab(palette, "PALETTE", null, 0);

            componentHierarchy.focus();
        }
    }
}
