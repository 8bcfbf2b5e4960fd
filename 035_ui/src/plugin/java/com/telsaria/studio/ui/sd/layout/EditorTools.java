/*
 * Assembles the screen layout designer's tool area as a vertical split panel: the layout editor
 * and component hierarchy tree on top, and a tab sheet holding the component palette and the
 * properties editor below. Edits from the properties editor come back through
 * componentPropertyChange, which applies the value to the component and writes it into the
 * component's XML tag only when the screen does not extend another one and the root tag belongs to
 * a file. For tables, data grids and field groups, changing the data source then rebuilds the
 * column or field list from that data source's entity, view or key-value properties. The palette
 * can be moved out of the tab sheet into a panel at index 0 of the designer and back again. A
 * static list of custom components is shared by every instance and is passed to both the palette
 * and the hierarchy.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataContainerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Panel;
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
 * Registered with the designer in the constructor so that property edits arrive in
 * componentPropertyChange.
 */
public class EditorTools extends VerticalSplitPanel implements PropertyChangeManager.ComponentPropertyListener {
    private Logger log = LoggerFactory.getLogger(getClass());

    private static final String PROPERTIES_CAPTION = "PROPERTIES";

    private RootComponent target;
    LayoutEditor editor;
    TabularPropertiesEditor propertiesEditor;
    ComponentPalette palette;

    private ComponentHierarchy componentHierarchy;

    private Screen screen;

    private final ScreenLayoutDesigner designer;

    TabSheet propertiesAndPalletTabSheet;
    private boolean usingReversedPositioning = true;
    private ComponentModel ancestorModel;
    /**
     * Static, so the check in initComponentsFromPlugin passes only for the first instance created
     * while this class stays loaded.
     */
    private static boolean customComponentsInitialized;
    /**
     * One list shared by all instances and handed to both the palette and the hierarchy; refresh
     * clears it, which every other instance sees as well.
     */
    private static List<CustomComponent> customComponents = new ArrayList<>();
    private CodeNavigator codeNavigator;

    /**
     * Order matters: the shared custom component list is reset before the palette and hierarchy
     * receive it, and the editor gets its root before being passed to the hierarchy.
     */
    public EditorTools(RootComponent target, ComponentModel ancestorModel, final ScreenLayoutDesigner designer, InheritanceManager inheritanceManager) {
        this.target = target;
        initComponentsFromPlugin();

        editor = new LayoutEditor(designer);
        editor.setRoot(target);
        palette = new ComponentPalette(designer, customComponents);

        // The palette's detach button calls back here; both directions also update the button icon
        // because enable is true.
        palette.setDetachAttachListener(new ComponentPalette.DetachAttachListener() {
            @Override
            public void detach() {
                togglePalette(true, true);
            }

            @Override
            public void attach() {
                togglePalette(false, true);
            }
        });

        DebugIdHelper.setDebugId(palette, "LAYOUT_PANEL_SEARCH_CONTAINER");

        screen = designer.getScreen();

        codeNavigator = designer.getCodeNavigator();

        this.ancestorModel = ancestorModel;
        this.designer = designer;
        // other properties
        this.setMinSplitPosition(30, Unit.PIXELS);
        this.setSplitPosition(50, Unit.PERCENTAGE);

        // Registers this instance with the designer as a listener.
        designer.addListener(this);

        setStyleName("vaadineditortools");

        componentHierarchy = new ComponentHierarchy(target, editor, this, designer, inheritanceManager, customComponents);
        componentHierarchy.setWidth(100, Unit.PERCENTAGE);

        DebugIdHelper.setDebugId(componentHierarchy, "LAYOUT_PANEL_HIERARCHY_CONTAINER");

        // Selection changes in the hierarchy tree are handled by a separate listener that receives
        // this instance.
        componentHierarchy.addValueChangeListener(new ComponentHierarchyChangeListener(this));

        palette.setSizeFull();

        CssLayout layoutEditorHierarchy = new CssLayout();
        layoutEditorHierarchy.setSizeFull();
        layoutEditorHierarchy.setStyleName("v-component-hierarchy-panel");
        layoutEditorHierarchy.addComponent(editor);
        layoutEditorHierarchy.addComponent(componentHierarchy);
        componentHierarchy.setSizeFull();

        VerticalLayout layoutEditorTree = new VerticalLayout();
        layoutEditorTree.setSizeFull();

        layoutEditorTree.addComponent(layoutEditorHierarchy);
        layoutEditorTree.setExpandRatio(layoutEditorHierarchy, 1);

        propertiesEditor = new TabularPropertiesEditor(designer.getProject(),
                this,
                inheritanceManager, designer);
        // Kept hidden at first, although its tab is still added below.
        propertiesEditor.setVisible(false);

        DebugIdHelper.setDebugId(propertiesEditor, "LAYOUT_PANEL_PROPERTIES_EDITOR");

        propertiesAndPalletTabSheet = new TabSheet();
        DebugIdHelper.setDebugId(propertiesAndPalletTabSheet, "SECOND_CONTAINER_FROM_EDITOR_TOOLS");
        propertiesAndPalletTabSheet.setSizeFull();
        propertiesAndPalletTabSheet.addStyleName("palette-and-properties-container");
        setFirstComponent(layoutEditorTree);
        setSecondComponent(propertiesAndPalletTabSheet);

        // The palette tab comes first; togglePalette puts it back at index 0 to restore the same
        // order.
        propertiesAndPalletTabSheet.addTab(palette, "PALETTE");
        propertiesAndPalletTabSheet.addTab(propertiesEditor, PROPERTIES_CAPTION);
    }

    public MainUi getApp() {
        return designer.getApp();
    }

    public Screen getScreen() {
        return screen;
    }

    public boolean isScreenExtends() {
        return screen != null && screen.getAncestorScreen() != null;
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
     * A Set argument is used directly as the selection through an unchecked cast; any other value
     * is wrapped in a one-element set, and ImmutableSet.of throws NullPointerException for null.
     */
    public void setActiveComponent(Object component) {
        Set<Object> components;

        if (component instanceof Set) {
            components = (Set<Object>) component;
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

    /**
     * If the hierarchy rejects the new id with IllegalArgumentException, the previous id is
     * written back with the flag false, the component is reselected, and the exception is rethrown
     * to the caller.
     */
    public void setComponentId(Component component, String id) {
        String oldId = componentHierarchy.getComponentId(component, false);
        try {
            componentHierarchy.setComponentId(component, id, true);
        } catch (IllegalArgumentException e) {
            componentHierarchy.setComponentId(component, oldId, false);
            setActiveComponent(component);

            throw e;
        }
    }

    public void setAncestorModel(ComponentModel ancestorModel) {
        this.ancestorModel = ancestorModel;
    }

    public ComponentModel getAncestorModel() {
        return ancestorModel;
    }

    public void setTargetAndRefresh(RootComponent target) {
        this.target = target;
        refresh(target);
    }

    /**
     * Clearing the static list here empties the custom components shown by every EditorTools
     * instance, not only this one.
     */
    private void refresh(RootComponent target) {
        customComponents.clear();
        editor.setRoot(target);
        componentHierarchy.setTarget(target);
        componentHierarchy.refresh();
    }

    public Component getRootComponent() {
        return target.getRoot();
    }

    public Component findComponent(String id) {
        return componentHierarchy.getComponent(id);
    }

    public void refreshLayoutEditor() {
        // Only marks the editor for repaint on the next response; no model data is reloaded.
        editor.markAsDirty();
    }


    public void openPropertiesTab() {
        propertiesAndPalletTabSheet.setSelectedTab(propertiesEditor);
    }

    public void openPaletteTab() {
        propertiesAndPalletTabSheet.setSelectedTab(palette);
    }

    public boolean isPropertiesActivate() {
        // Compares by identity, so this is true only while the properties editor instance itself
        // is the selected tab.
        return propertiesAndPalletTabSheet.getSelectedTab() == propertiesEditor;
    }

    @Override
    public void componentPropertyChange(final Component component, final ComponentProperty property, Object newValue) {
        // A tag is taken only from components that own one and only when the screen does not
        // extend another; otherwise the change stays in the UI model and is not written to XML.
        final XmlTag xmlTag = component instanceof XmlTagOwner
                && !screen.isExtends()
                ? ((XmlTagOwner) component).getTag()
                : null;
        final XmlTag rootTag = target.getRoot().getTag();
        // The containing file is read inside a read action because PSI access needs read access. A
        // root tag without a parent yields null, which blocks every commitToTag below.
        PsiFile psiFile = ReadAction.compute(() ->
                (rootTag != null && rootTag.getParent() != null) ? rootTag.getContainingFile() : null);

        // The ID property never goes through property.setValue or postPropertyChange; it renames
        // the component in the hierarchy instead. An empty id resets the name to the component's
        // simple type name and clears the id. A non-empty id sets the id first and then uses the
        // same text as the name.
        if (ComponentProperties.ID.equals(property)) {
            try {
                if (StringUtils.isEmpty((String) newValue)) {
                    componentHierarchy.setComponentName(component, ComponentModelMapper.getComponentSimpleName(component), true);
                    componentHierarchy.setComponentId(component, null, false);
                } else {
                    componentHierarchy.setComponentId(component, (String) newValue, false);
                    componentHierarchy.setComponentName(component, (String) newValue, true);
                }

                if (xmlTag != null && psiFile != null) {
                    property.commitToTag(xmlTag, newValue);
                }
            } catch (IllegalArgumentException e) {
                // The user sees the message once here; the SilentException passed on carries the
                // same text with the flag false.
                CubaNotificationsManager.error("Unable to set property '" + property + "'", e.getMessage(), e, designer.getProject());
                // Reset focus
                setActiveComponent(component);
                throw new SilentException(e.getMessage(), false);
            }
        } else {
            try {
                property.setValue(component, newValue);

                if (xmlTag != null && psiFile != null) {
                    property.commitToTag(xmlTag, newValue);
                }

                postPropertyChange(component, property);
            } catch (NumberFormatException e) {
                String message = "Invalid number '" + newValue + "'";

                CubaNotificationsManager.error("Unable to set property '" + property + "'", message, e, designer.getProject());
                throw new SilentException(message, false);
            } catch (Exception e) {
                String message;

                // Split position values arrive wrapped, so the NumberFormatException is found as
                // the cause. Other exceptions show their own message, or the target exception's
                // text when the error came through reflection.
                if (e.getCause() instanceof NumberFormatException && property instanceof SplitPositionComponentProperty) {
                    message = "Invalid split position value: " + newValue;
                } else if (e instanceof IllegalArgumentException) {
                    message = e.getMessage();
                } else if (e instanceof SilentException) {
                    message = e.getMessage();
                } else if (e instanceof InvocationTargetException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    message = targetException.toString();
                } else {
                    message = e.toString();
                }

                CubaNotificationsManager.error("Unable to set property '" + property + "'", message, e, designer.getProject());
                throw new SilentException(message, false);
            }
        }
    }

    /**
     * Runs after a non-ID property was applied. Binding a table or data grid to a data source
     * rewrites its columns, binding a field group rewrites its fields, and each new value is
     * pushed through the matching field of the properties editor.
     */
    private void postPropertyChange(Component component, ComponentProperty property) {
        if ((component instanceof Table
                && (property == GuiComponentProperties.TABLE_DATASOURCE || property == GuiComponentProperties.DATA_CONTAINER))
                || (component instanceof DataGrid
                && (property == GuiComponentProperties.DATASOURCE || property == GuiComponentProperties.DATA_CONTAINER))) {
            Set<String> dsProperties = getDsProperties(property, component, true);

            // Data grid columns name their property under "property" and table columns under "id".
            // A data source exposing name and email gives two columns in that order.
            TableColumns columns = new TableColumns();
            for (String prop : dsProperties) {
                TableColumn column = new TableColumn();
                if (component instanceof DataGrid) {
                    column.setPropertyValue("property", prop);
                } else {
                    column.setPropertyValue("id", prop);
                }
                columns.getChildren().add(column);
            }

            Field columnsField;
            // GroupTable is tested first so that it uses the group table columns field rather than
            // the plain table one.
            if (component instanceof GroupTable) {
                columnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.GROUP_TABLE_COLUMNS);
            } else if (component instanceof DataGrid) {
                columnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.DATA_GRID_COLUMNS);
            } else {
                columnsField = propertiesEditor.propertyToFieldMap.get(GuiComponentProperties.TABLE_COLUMNS);
            }

            // Null when the properties editor has no field for this property; in that case the
            // generated columns are discarded.
            if (columnsField != null) {
                columnsField.setValue(columns);
            }
        } else if ((component instanceof FieldGroup) && property == GuiComponentProperties.DATASOURCE) {
            // defaultProps is false here, so an unmatched data source produces no fields rather
            // than the "a"/"b" placeholders.
            Set<String> dsProperties = getDsProperties(property, component, false);

            FieldsValue fields = new FieldsValue();
            FieldGroupColumn column = new FieldGroupColumn();
            // All generated fields go into a single 250px column.
            column.setPropertyValue("width", "250px");
            for (String prop : dsProperties) {
                FieldGroupField field = new FieldGroupField();
                field.setPropertyValue("property", prop);
                column.getChildren().add(field);
            }

            Field fieldsField = propertiesEditor.propertyToFieldMap
                    .get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (fieldsField != null) {
                // The column is added only if it has fields. The value is set even when it is
                // empty, which replaces any earlier fields with an empty list.
                if (!column.getChildren().isEmpty()) {
                    fields.getChildren().add(column);
                }
                fieldsField.setValue(fields);
            }
        }

        // Applies to every component that has both a data id and an options data id, whatever its
        // type. It only warns and does not undo the change.
        if ((property instanceof DatasourceComponentProperty || property instanceof DataContainerProperty)
                && component instanceof DataAware && component instanceof HasOptionsDatasource) {
            String datasource = ((DataAware) component).getDataId();
            String optionsDs = ((HasOptionsDatasource) component).getOptionsData();
            if (StringUtils.isNotBlank(datasource)
                    && datasource.equals(optionsDs)) {
                CubaNotificationsManager.showNotification("WARNING",
                        "datasource and optionsDatasource are the same for the component '"
                                + getComponentName(component)
                                + "'");
            }
        }
    }

    /**
     * The data source is chosen by matching its component id with the property's current value;
     * Objects.equals also pairs a null value with a data source whose id is null. Results keep
     * insertion order without duplicates.
     */
    private Set<String> getDsProperties(ComponentProperty property, Component component, boolean defaultProps) {
        Collection<AbstractDataDatasource> dataDatasources = RootWindow.getInstance(component).getAllDataDatasources();
        AbstractDataDatasource ds = null;
        String selectedDsId = (String) property.getValue(component);
        for (AbstractDataDatasource dataDatasource : dataDatasources) {
            if (Objects.equals(dataDatasource.getComponentId(), selectedDsId)) {
                ds = dataDatasource;
                break;
            }
        }

        Set<String> dsProperties = new LinkedHashSet<>();
        if (ds == null) {
            // Tables and grids bound to an unknown data source get two placeholder columns named a
            // and b.
            if (defaultProps) {
                dsProperties.add("a");
                dsProperties.add("b");
            }
            return dsProperties;
        }

        // Key-value data sources have no entity, so their declared property names are used as they
        // are.
        if (ds.isKeyValueDs()) {
            Collection<DatasourceProperty> properties = ds.getProperties();

            for (DatasourceProperty dsProperty : properties) {
                dsProperties.add(dsProperty.getName());

            }
            return dsProperties;
        }

        Entity entity = ds.getEntityObj(screen.getProject());
        HasComponents parent = ds.getParent();
        // A nested data source without its own entity borrows the type of the parent entity's
        // attribute named by its property, but only if that attribute is a class or embedded.
        if (entity == null
                && parent instanceof AbstractDataDatasource
                && ((AbstractDataDatasource) parent).getEntity() != null
                && !Strings.isNullOrEmpty(ds.getProperty())) {

            EntityAttribute parentAttribute = ((AbstractDataDatasource) parent)
                    .getEntityObj(screen.getProject())
                    .getAttribute(ds.getProperty());
            if (parentAttribute != null
                    && (parentAttribute.isClass() || parentAttribute.isEmbedded())) {
                entity = (Entity) parentAttribute.getType();
            }
        }

        if (entity != null) {
            View view = entity.getView(ds.getViewName());

            // Without a view, every attribute that is not system, system-level or a class
            // reference is used; non-persistent entities also drop "id".
            if (view == null) {
                boolean isEntityNotPersisted = entity.isNonPersistent();

                for (EntityAttribute ea : entity.getAllAttributes()) {
                    if (!ea.isSystem()
                            && !ea.isSystemLevel()
                            && !ea.isClass()
                            && !(isEntityNotPersisted && "id".equals(ea.getName()))) {
                        dsProperties.add(ea.getName());
                    }
                }
            } else {
                // With a view, only view properties whose attribute exists on the entity and
                // passes the same filters are kept. For example, a view holding name and customer,
                // where customer is a class attribute, contributes only name.
                List<View.Property> viewProperties = view.getAllProperties(
                        screen.getProject()
                );
                for (View.Property viewProperty : viewProperties) {
                    String propertyName = viewProperty.getName();
                    EntityAttribute entityAttribute = entity.getAttributeEx(propertyName);

                    if (entityAttribute != null
                            && !entityAttribute.isSystem()
                            && !entityAttribute.isSystemLevel()
                            && !entityAttribute.isClass()) {
                        dsProperties.add(propertyName);
                    }
                }

                // Meta properties of the entity are appended after the view properties. The set
                // ignores any name that is already present, so it keeps its first position.
                List<EntityAttribute> eas = entity.getAttributes();
                for (EntityAttribute ea : eas) {
                    if (ea.isMetaProperty()) {
                        dsProperties.add(ea.getName());
                    }
                }
            }
        }
        return dsProperties;
    }

    public LayoutEditor getLayoutEditor() {
        return editor;
    }

    /**
     * Must run after construction; afterwards the hierarchy tree shows every node under the root
     * expanded.
     */
    public void postInit() {
        componentHierarchy.postInit();
        componentHierarchy.expandItemsRecursively(target.getRoot());
    }

    private void initComponentsFromPlugin() {
        // Only the first instance clears the shared list; later instances keep whatever it
        // currently holds.
        if (!customComponentsInitialized) {
            customComponentsInitialized = true;

            customComponents.clear();
        }
    }

    @Nullable
    private PaletteWrapPanel getPaletteWrap() {
        // A detached palette is always inserted at index 0 of the designer, so any other component
        // there means the palette is still in the tab sheet.
        Component paletteWrap = designer.getComponent(0);
        if (paletteWrap instanceof PaletteWrapPanel) {
            return (PaletteWrapPanel) paletteWrap;
        }
        return null;
    }

    public CodeNavigator getCodeNavigator() {
        return codeNavigator;
    }

    public ScreenLayoutDesigner getDesigner() {
        return designer;
    }

    /**
     * detach moves the palette out of the tab sheet into a wrapper panel at the designer's left. A
     * new panel is created only if none exists, so repeated calls do not stack panels. Reattaching
     * removes the panel and restores the palette as the first, selected tab. enable also switches
     * the detach button's icon and tooltip to match the new state.
     */
    public void togglePalette(boolean detach, boolean enable) {
        PaletteWrapPanel paletteWrap = getPaletteWrap();
        if (detach) {
            propertiesAndPalletTabSheet.removeComponent(palette);

            if (paletteWrap == null) {
                paletteWrap = new PaletteWrapPanel(this);
                designer.addComponent(paletteWrap, 0);
                componentHierarchy.focus();
            }
        } else {
            if (paletteWrap != null) {
                designer.removeComponent(paletteWrap);
            }
            propertiesAndPalletTabSheet.addTab(palette, "PALETTE", null, 0);
            propertiesAndPalletTabSheet.setSelectedTab(palette);

            componentHierarchy.focus();
        }

        if (enable) {
            palette.getDetachBtn().setIcon(detach
                    ? StudioMoon.SHRINK2
                    : StudioMoon.ENLARGE2
            );
            palette.getDetachBtn()
                    .setDescription(detach ? SdResourceBundle.message("ComponentPalette.minimize") : SdResourceBundle.message("ComponentPalette.maximize"));
        }
    }

    public PalettePosition getPalettePosition() {
        PaletteWrapPanel paletteWrap = getPaletteWrap();
        // Derived only from whether the wrapper panel is at designer index 0; no separate state is
        // stored.
        return paletteWrap == null ? PalettePosition.IN_TAB_SHEET : PalettePosition.LEFT;
    }

    public enum PalettePosition {
        LEFT, IN_TAB_SHEET
    }

    /**
     * Holds the palette while it is detached, with a fixed width of 255 pixels and the designer's
     * full height.
     */
    static class PaletteWrapPanel extends Panel {
        PaletteWrapPanel(EditorTools editorTools) {
            setContent(editorTools.palette);
            setWidth(255, Unit.PIXELS);
            setHeight(100, Unit.PERCENTAGE);
            setCaption("PALETTE");
            setStyleName("palette-free-mode");
        }
    }
}
