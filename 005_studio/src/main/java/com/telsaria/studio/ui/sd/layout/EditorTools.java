/*
 * Hosts the screen layout designer's side tools in a vertical split panel: the layout editor and
 * component hierarchy tree sit on top, and a tab sheet holding the component palette and the
 * tabular properties editor sits below. Selecting items in the hierarchy fires
 * ComponentHierarchyChangeListener, which binds the single selected component to the properties
 * editor and the layout editor. Property edits come back through componentPropertyChange, which
 * applies them. For datasource changes on tables, data grids and field groups, postPropertyChange
 * then rebuilds the columns or fields from the datasource's entity, view or key-value properties.
 * Plugin custom components are loaded into a static list shared by every instance and handed to
 * both the palette and the hierarchy. togglePalette moves the palette between the tab sheet and a
 * panel inserted as the designer's first child.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DatasourceProperty;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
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
import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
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

public class EditorTools extends VerticalSplitPanel implements PropertyChangeManager.ComponentPropertyListener {

    /**
     * Base caption of the properties tab; the selection listener turns it into "PROPERTIES (X)",
     * where X is the selected component's simple name, and restores it when nothing editable is
     * selected.
     */
    private static final String PROPERTIES_CAPTION = "PROPERTIES";

    private Logger log = LoggerFactory.getLogger(getClass());

    private App app;
    private RootComponent target;
    private EventEngine eventEngine;
    private LayoutEditor editor;
    private ComponentHierarchy componentHierarchy;
    private TabularPropertiesEditor propertiesEditor;
    private ComponentPalette palette;
    private Screen screen;
    private CodeNavigator codeNavigator;
    private TabSheet propertiesAndPalletTabSheet;
    private final ScreenLayoutDesigner designer;
    private boolean usingReversedPositioning = true;
    /**
     * Supplied by the caller and only handed out again through getAncestorModel; nothing in this
     * class reads it.
     */
    private ComponentModel ancestorModel;

    /**
     * Class-wide flag and list shared by all instances; initComponentsFromPlugin fills the list
     * under the class lock the first time any instance is constructed.
     */
    private static boolean customComponentsInitialized = false;
    private static List<CustomComponent> customComponents = new ArrayList<>();

    public EditorTools(App app,
                       RootComponent target,
                       ComponentModel ancestorModel,
                       ScreenLayoutDesigner designer,
                       EventEngine eventEngine,
                       InheritanceManager inheritanceManager) {
        this.app = app;
        this.target = target;
        this.eventEngine = eventEngine;
        // Has to run before the palette and the hierarchy are created, because both receive the
        // shared customComponents list in their constructors.
        initComponentsFromPlugin();

        editor = new LayoutEditor(target, designer);
        palette = new ComponentPalette(designer, app, customComponents, eventEngine);
        // The palette's detach and attach callbacks both pass false for updateDetachBtn, so
        // togglePalette leaves the detach button's icon and description as they are.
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
        DebugIdHelper.setDebugId(palette, "LAYOUT_PANEL_SEARCH_CONTAINER");
        screen = designer.getScreen();
        codeNavigator = designer.getCodeNavigator();
        this.ancestorModel = ancestorModel;
        this.designer = designer;

        // The top pane cannot shrink below 30 pixels; the true flag measures the 50 percent split
        // from the second (bottom) component's side.
        setMinSplitPosition(30, Unit.PIXELS);
        setSplitPosition(50, Unit.PERCENTAGE, true);

        // Registers this instance with the designer as a ComponentPropertyListener so that
        // property edits reach componentPropertyChange.
        designer.addListener(this);

        setStyleName("vaadineditortools");

        componentHierarchy = new ComponentHierarchy(target, editor, this, designer, inheritanceManager, customComponents);
        componentHierarchy.setWidth(100, Unit.PERCENTAGE);
        DebugIdHelper.setDebugId(componentHierarchy, "LAYOUT_PANEL_HIERARCHY_CONTAINER");

        // Every selection change in the tree goes through this listener, which decides whether the
        // properties editor shows and which component it edits.
        componentHierarchy.addValueChangeListener(new ComponentHierarchyChangeListener());

        palette.setSizeFull();

        CssLayout hierarchyPanel = new CssLayout();
        hierarchyPanel.setSizeFull();
        hierarchyPanel.setStyleName("v-component-hierarchy-panel");

        hierarchyPanel.addComponent(editor);
        hierarchyPanel.addComponent(componentHierarchy);

        componentHierarchy.setSizeFull();

        VerticalLayout wrapComponentHierarchy = new VerticalLayout();
        wrapComponentHierarchy.setSizeFull();
        wrapComponentHierarchy.addComponent(hierarchyPanel);
        wrapComponentHierarchy.setExpandRatio(hierarchyPanel, 1);

        propertiesEditor = new TabularPropertiesEditor(app, this, inheritanceManager, designer);
        // Stays hidden until the selection listener sees exactly one selected component.
        propertiesEditor.setVisible(false);
        DebugIdHelper.setDebugId(propertiesEditor, "LAYOUT_PANEL_PROPERTIES_EDITOR");

        propertiesAndPalletTabSheet = new TabSheet();
        DebugIdHelper.setDebugId(propertiesAndPalletTabSheet, "SECOND_CONTAINER_FROM_EDITOR_TOOLS");

        propertiesAndPalletTabSheet.setSizeFull();
        propertiesAndPalletTabSheet.addStyleName("palette-and-properties-container");

        setFirstComponent(wrapComponentHierarchy);
        setSecondComponent(propertiesAndPalletTabSheet);

        // The palette is added first so it is the leftmost tab; togglePalette re-adds it at index
        // 0 to keep this order after re-attaching.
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

    @SuppressWarnings({"unchecked"})
    public void setActiveComponent(Object c) {
        Set value;
        if (c instanceof Set) {
            value = (Set) c;
        } else {
            value = ImmutableSet.of(c);
        }
        componentHierarchy.setValue(value);
    }

    public String getComponentName(Component c) {
        return componentHierarchy.getComponentName(c);
    }

    public String getComponentId(Component c) {
        return componentHierarchy.getComponentId(c, false);
    }

    public void setComponentName(Component c, String name) {
        componentHierarchy.setComponentName(c, name);
    }

    /**
     * Remembers the current id, then tries the new one with the flag set to true. If the hierarchy
     * rejects it with IllegalArgumentException, it puts the old id back with the flag false,
     * reselects the component and rethrows the exception to the caller.
     */
    public void setComponentId(Component c, String id) {
        String originalId = componentHierarchy.getComponentId(c, false);
        try {
            componentHierarchy.setComponentId(c, id, true);
        } catch (IllegalArgumentException e) {
            componentHierarchy.setComponentId(c, originalId, false);
            setActiveComponent(c);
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
        editor.markAsDirty();
    }

    public void openPropertiesTab() {
        propertiesAndPalletTabSheet.setSelectedTab(propertiesEditor);
    }

    public void openPaletteTab() {
        propertiesAndPalletTabSheet.setSelectedTab(palette);
    }

    /**
     * Id changes go to the hierarchy only; a rejected id is logged, shown as a notification, left
     * unapplied and rethrown as SilentException. Other properties are written to the component and
     * then followed up in postPropertyChange. Their failures are logged, shown as a notification
     * and rethrown as SilentException.
     */
    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object newValue) {
        // Id edits never reach property.setValue; they only rename and re-key the component inside
        // the hierarchy.
        if (ComponentProperties.ID.equals(property)) {
            try {
                // An empty id resets the display name to the component's simple name and clears
                // the id.
                if (StringUtils.isEmpty((String) newValue)) {
                    componentHierarchy.setComponentName(component, ComponentModelMapper.getComponentSimpleName(component), true);
                    componentHierarchy.setComponentId(component, null, false);
                } else {
                    // The id is stored before the display name is updated. If setComponentId
                    // throws, the name is left as it was.
                    componentHierarchy.setComponentId(component, (String) newValue, false);
                    componentHierarchy.setComponentName(component, (String) newValue, true);
                }
            } catch (IllegalArgumentException e) {
                log.error("Unable to set property '" + property + "'", e);
                app.showWrapNotification("Unable to set property '" + property + "'", e.getMessage());
                // Reset focus
                setActiveComponent(component);
                // The exception goes out as SilentException after the user has already been
                // notified here.
                throw new SilentException(e.getMessage());
            }
        } else {
            try {
                // The value is written to the component first, so postPropertyChange sees the new
                // datasource id when it rebuilds columns or fields.
                property.setValue(component, newValue);

                postPropertyChange(component, property);
            } catch (NumberFormatException e) {
                log.error("Unable  to set property '" + property + "'", e);

                String message = "Invalid number '" + newValue + "'";

                app.showWrapNotification("Unable to set property '" + property + "'", message);
                throw new SilentException(message);
            } catch (Exception e) {
                log.error("Unable to set property '" + property + "'", e);

                // Message chosen in order: a split position whose failure is caused by a number
                // parse error gives, for input "abc", "Invalid split position value: abc". An
                // IllegalArgumentException gives its own message. A reflective
                // InvocationTargetException shows its target exception's text. Anything else shows
                // the exception's toString.
                Throwable cause = e.getCause();

                String message;
                if (cause instanceof NumberFormatException && property instanceof SplitPositionComponentProperty) {
                    message = "Invalid split position value: " + newValue;
                } else if (e instanceof IllegalArgumentException) {
                    message = e.getMessage();
                } else {
                    message = e instanceof InvocationTargetException ?
                            ((InvocationTargetException) e).getTargetException().toString() : e.toString();
                }

                app.showWrapNotification("Unable to set property '" + property + "'", message);
                throw new SilentException(message);
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    private void postPropertyChange(Component component, ComponentProperty property)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if ((component instanceof Table && property == GuiComponentProperties.TABLE_DATASOURCE) ||
                (component instanceof DataGrid && property == GuiComponentProperties.DATASOURCE)) {
            // withDefaultValue is true here, so an unresolved datasource still yields the two
            // names "a" and "b" as columns.
            Set<String> properties = getDsProperties(property, component, true);

            TableColumns columns = new TableColumns();
            for (String propertyName : properties) {
                TableColumn column = new TableColumn();
                // Grid columns are keyed by "property" and table columns by "id". For example,
                // datasource properties name and email produce two TableColumn children with
                // id=name and id=email.
                String columnPropertyAttrName = component instanceof DataGrid ? "property" : "id";
                column.setPropertyValue(columnPropertyAttrName, propertyName);
                columns.getChildren().add(column);
            }

            com.vaadin.ui.Field tableColumnsField;
            // The GroupTable check comes first so group tables use their own columns field instead
            // of the plain table one.
            if (component instanceof GroupTable) {
                tableColumnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.GROUP_TABLE_COLUMNS);
            } else if (component instanceof DataGrid) {
                tableColumnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.DATA_GRID_COLUMNS);
            } else {
                tableColumnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.TABLE_COLUMNS);
            }

            // If the properties editor has no field mapped for this columns property, the rebuilt
            // columns are dropped and not applied.
            if (tableColumnsField != null) {
                tableColumnsField.setValue(columns);
            }
        } else if (component instanceof FieldGroup && property == GuiComponentProperties.DATASOURCE) {
            // withDefaultValue is false, so a datasource that cannot be resolved produces no
            // fields at all.
            Set<String> properties = getDsProperties(property, component, false);

            FieldsValue fields = new FieldsValue();
            // All generated fields go into one column with a fixed 250px width.
            FieldGroupColumn column = new FieldGroupColumn();
            column.setPropertyValue("width", "250px");

            for (String propertyName : properties) {
                FieldGroupField field = new FieldGroupField();
                Project project = screen.getModule().getProject();
                // The project's base platform version decides the key: "property" on 6.5 and
                // later, "id" before that.
                if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup()))
                    field.setPropertyValue("property", propertyName);
                else
                    field.setPropertyValue("id", propertyName);

                column.getChildren().add(field);
            }

            com.vaadin.ui.Field fieldGroupField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (fieldGroupField != null) {
                // An empty column is left out, so the field group is set to a FieldsValue with no
                // columns when the datasource has no usable properties.
                if (!column.getChildren().isEmpty()) {
                    fields.getChildren().add(column);
                }
                fieldGroupField.setValue(fields);
            }
        }

        // Only warns; the equal datasource and options datasource values stay applied.
        if (property instanceof DatasourceComponentProperty
                && component instanceof DataAware
                && component instanceof HasOptionsDatasource) {
            String datasource = ((DataAware) component).getDatasource();
            String optionsDatasource = ((HasOptionsDatasource) component).getOptionsDatasource();

            if (StringUtils.isNotBlank(datasource) && datasource.equals(optionsDatasource)){
                app.showWrapNotification("WARNING", "datasource and optionsDatasource are the same for the component '" +
                        getComponentName(component) + "'");
            }
        }
    }

    /**
     * Returns names in insertion order without duplicates. The datasource is the one among all
     * screen datasources whose id equals the property's current value. If none matches, the result
     * is empty, or "a" and "b" when withDefaultValue is set. A key-value datasource gives its
     * declared property names. Otherwise the names come from the entity, filtered through the
     * datasource's view when one exists.
     */
    private Set<String> getDsProperties(ComponentProperty property, Component component, boolean withDefaultValue) {
        List<Datasource> datasources = screen.getAllDatasources();
        Datasource selectedDs = null;

        String dsId = (String) property.getValue(component);
        for (Datasource datasource : datasources) {
            // Objects.equals lets a null current value match only a datasource whose id is also
            // null. The first match wins if ids repeat.
            if (Objects.equals(datasource.getId(), dsId)) {
                selectedDs = datasource;
                break;
            }
        }

        Set<String> properties = new LinkedHashSet<>();
        if (selectedDs == null) {
            if (withDefaultValue) {
                properties.add("a");
                properties.add("b");
            }
            return properties;
        }

        if (selectedDs.isKeyValueDs()) {
            for (DatasourceProperty p : selectedDs.getProperties()) {
                properties.add(p.getName());
            }
            return properties;
        }

        Entity entity = selectedDs.getEntity();
        // A nested datasource with no entity of its own takes its entity from the parent entity's
        // attribute named by getProperty. This works only when that attribute is a class or an
        // embedded type.
        if (entity == null && selectedDs.getParent() != null && selectedDs.getParent().getEntity() != null) {
            if (!Strings.isNullOrEmpty(selectedDs.getProperty())) {
                String propertyName = selectedDs.getProperty();
                EntityAttribute attribute;
                attribute = selectedDs.getParent().getEntity().getAttribute(propertyName);
                if (attribute != null && (attribute.isClass() || attribute.isEmbedded())) {
                    entity = (Entity) attribute.getType();
                }
            }
        }

        if (entity != null) {
            View view = entity.getView(selectedDs.getViewName());
            // No view by that name: take every attribute except system, system-level and
            // class-typed ones. The "id" attribute is also skipped for non-persistent entities.
            if (view == null) {
                boolean isNotPersistentEntity = entity.isNonPersistent();
                for (EntityAttribute attribute : entity.getAllAttributes()) {
                    if ((attribute.isSystem() || attribute.isSystemLevel() || attribute.isClass())
                            || (isNotPersistentEntity && "id".equals(attribute.getName()))) {
                        continue;
                    }
                    properties.add(attribute.getName());
                }
            } else {
                // View properties are kept only if getAttributeEx resolves them to a non-system,
                // non-class attribute; names that resolve to nothing are skipped.
                for (View.Property viewProperty : view.getAllProperties(screen.getModule().getProject())) {
                    String propertyName = viewProperty.getName();
                    EntityAttribute attr = entity.getAttributeEx(propertyName);
                    if (attr != null && !attr.isSystem() && !attr.isSystemLevel() && !attr.isClass()) {
                        properties.add(propertyName);
                    }
                }

                // Meta-properties of the entity are appended after the view's properties; the
                // LinkedHashSet drops any that the view already listed.
                for (EntityAttribute attribute : entity.getAttributes()) {
                    if (attribute.isMetaProperty()) {
                        properties.add(attribute.getName());
                    }
                }
            }
        }

        return properties;
    }


    public LayoutEditor getLayoutEditor() {
        return editor;
    }

    /**
     * Forwards post-initialisation to the hierarchy and then expands the whole tree from the
     * designed root.
     */
    public void postInit() {
        componentHierarchy.postInit();
        componentHierarchy.expandItemsRecursively(target.getRoot());
    }

    private void initComponentsFromPlugin() {
        // Synchronising on the class object means concurrent constructors load plugins only once.
        // The flag is never reset here, so later instances reuse the first load. Each component's
        // initComponentProperties is called once, right after it is added.
        synchronized (EditorTools.class) {
            if (!customComponentsInitialized) {
                customComponentsInitialized = true;
                customComponents.clear();

                PluginsRepository pluginsRepository = app.getBean(PluginsRepository.class);
                List<CustomComponent> pluginsCustomComponents =
                        pluginsRepository.getExtensionBeans(app, "uiComponent");
                for (CustomComponent component : pluginsCustomComponents) {
                    customComponents.add(component);
                    component.initComponentProperties();
                }
            }
        }
    }


    @Nullable
    private PaletteWrapPanel getPaletteWrap() {
        // A detached palette, when present, is the designer's first child; any other component at
        // index 0 means the palette is still in the tab sheet.
        Component paletteWrap = designer.getComponent(0);
        if (paletteWrap instanceof PaletteWrapPanel) {
            return (PaletteWrapPanel) paletteWrap;
        } else {
            return null;
        }
    }

    /**
     * Reacts to the hierarchy's selection Set: it toggles the properties editor, sets the
     * properties tab caption, syncs the layout editor and posts a help-context event.
     */
    private class ComponentHierarchyChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Set<Component> selected = (Set<Component>) event.getProperty().getValue();
            // Visible only for exactly one selection; an empty or multiple selection hides the
            // properties editor.
            propertiesEditor.setVisible(selected.size() == 1);

            // Takes the set's first element, or null for an empty selection.
            Component c = selected.stream().findFirst().orElse(null);
            TabSheet.Tab propertiesTab = propertiesAndPalletTabSheet.getTab(propertiesEditor);

            // Selecting an internal grid or horizontal layout changes only the editor's visibility
            // above; its enabled state, bound component and tab caption stay as before.
            if (!(c instanceof InternalGridLayout) && !(c instanceof InternalHorizontalLayout)) {
                if (c != null && !(c instanceof RootComponent) && selected.size() <= 1) {
                    if (propertiesTab != null) {
                        String propertiesCaption = String.format("%s (%s)", PROPERTIES_CAPTION,
                                ComponentModelMapper.getComponentSimpleName(c));
                        propertiesTab.setCaption(propertiesCaption);
                    }

                    propertiesEditor.setEnabled(true);
                    propertiesEditor.setComponent(c);
                    editor.setActiveComponent(c);
                    // Selecting a component that is a tab's content also brings that tab to the
                    // front in the designed layout.
                    if (c.getParent() instanceof TabSheet) {
                        ((TabSheet) c.getParent()).setSelectedTab(c);
                    }
                    eventEngine.post(new HelpContextChangeEvent(this, "screen_page", ComponentModelMapper.getComponentSimpleName(c), null));
                } else {
                    // A root, null or multi-component selection disables the editor and restores
                    // the plain caption.
                    propertiesEditor.setEnabled(false);
                    if (propertiesTab != null) {
                        propertiesTab.setCaption(PROPERTIES_CAPTION);
                    }
                }
            }
        }
    }

    /**
     * With detach true, the palette is removed from the tab sheet, and a wrap panel that adopts it
     * is inserted at the designer's index 0 if none exists yet. With detach false, any wrap is
     * removed and the palette goes back as the first tab and is selected. updateDetachBtn
     * additionally swaps the detach button's icon and localized tooltip.
     */
    public void togglePalette(boolean detach, boolean updateDetachBtn) {
        PaletteWrapPanel currPaletteWrap = getPaletteWrap();

        if (detach) {
            //unmount palette from tab sheet
            propertiesAndPalletTabSheet.removeComponent(palette);
            
            // Guards against a second wrap panel when detach is requested while the palette is
            // already detached.
            if (currPaletteWrap == null) {
                Panel paletteWrap = new PaletteWrapPanel();
                designer.addComponent(paletteWrap, 0);
                componentHierarchy.focus();
            }
            
        } else {
            //remove palette from detached window/wrap
            if (currPaletteWrap != null) {              
                designer.removeComponent(currPaletteWrap);
            }
            
            //add palette to tab sheet
            propertiesAndPalletTabSheet.addTab(this.palette, "PALETTE", null, 0);
            propertiesAndPalletTabSheet.setSelectedTab(this.palette);
            componentHierarchy.focus();
        }
        
        if (updateDetachBtn) {
            //update palette detach button
            palette.getDetachBtn().setIcon(detach ? StudioMoon.SHRINK2 : StudioMoon.ENLARGE2);
            palette.getDetachBtn().setDescription(detach ? app.getMessages().get("ComponentPalette.minimize") : app.getMessages().get("ComponentPalette.maximize"));
        }
    }

    /**
     * Built with the enclosing instance's palette as its content, 255 pixels wide and full height.
     * getPaletteWrap finds it by this type at the designer's index 0.
     */
    private class PaletteWrapPanel extends Panel {
        public PaletteWrapPanel() {
            this.setContent(palette);
            this.setWidth(255, Unit.PIXELS);
            this.setHeight(100, Unit.PERCENTAGE);
            this.setCaption("PALETTE");
            this.setStyleName("palette-free-mode");
        }      
    }

    public PalettePosition getPalettePosition() {
        PaletteWrapPanel paletteWrap = getPaletteWrap();
        // Reports LEFT exactly when a PaletteWrapPanel is the designer's first child.
        return paletteWrap == null ? PalettePosition.IN_TAB_SHEET : PalettePosition.LEFT;
    }

    public enum PalettePosition {
        LEFT, IN_TAB_SHEET
    }
}
