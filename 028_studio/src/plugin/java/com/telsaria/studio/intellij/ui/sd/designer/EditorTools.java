/*
 * Builds the screen designer's tool panel: a splitter with the component hierarchy tree first and
 * a tab sheet of palette, Properties and optional Handlers second. As the designer's property
 * listener, it writes each changed value to the component and, unless the screen extends another,
 * to the component's XML tag. Any failure is reported as a notification and log entry, and every
 * path except a rejected id then throws a SilentException. After a change to a data binding, it
 * rebuilds table columns or field group fields from the bound data source and pushes them into the
 * matching property items. It also clears action references that point to actions the holder no
 * longer has. The editor, hierarchy, properties editor, palette and tab sheet fields are
 * package-visible so ComponentHierarchyChangeListener can change the tabs and selection.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.handler.HandlersPanel;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentPalette;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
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
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.JBUI;
import com.vaadin.ui.HasComponents;

import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;

import org.apache.commons.lang.StringUtils;

public class EditorTools extends OnePixelSplitter implements PropertyChangeManager.ComponentPropertyListener {

    private static Logger log = Logger.getInstance(EditorTools.class);

    private static final String PROPERTIES_CAPTION = "Properties";

    private HandlersPanel handlersPanel;

    private RootComponent target;
    LayoutEditor editor;
    ComponentHierarchy componentHierarchy;
    TabularPropertiesEditor propertiesEditor;
    ComponentPalette palette;
    private Screen screen;
    JBTabbedPane tabSheet;
    private final ScreenLayoutDesigner designer;
    private ComponentModel ancestorModel;
    private CodeNavigator codeNavigator;

    /**
     * Exposed through getPropertyToItemMap. postPropertyChange looks up column and field items
     * here and skips the update when no item is registered for the property.
     */
    private Map<ComponentProperty, SdPropertyItem> propertyToItemMap = new HashMap<>();

    public EditorTools(RootComponent target, ComponentModel ancestorModel,
                       ScreenLayoutDesigner designer, InheritanceManager inheritanceManager) {
        this.target = target;
        // The editor gets its root before the hierarchy is built, because the hierarchy is
        // constructed with that editor.
        editor = new LayoutEditor(designer);
        editor.setRoot(target);
        palette = new ComponentPalette(designer);
        this.screen = designer.getScreen();
        this.codeNavigator = designer.getCodeNavigator();
        this.ancestorModel = ancestorModel;
        this.designer = designer;
        Project project = getProject(designer);

        setOrientation(true);
        // This registration routes every property edit in the designer to componentPropertyChange.
        designer.addListener(this);

        componentHierarchy = new ComponentHierarchy(target, editor, this, designer,
                inheritanceManager);
        componentHierarchy.addTreeSelectionListener(new ComponentHierarchyChangeListener(this));
        // The Swing policy constants give a vertical scroll bar as needed and never a horizontal
        // one.
        JScrollPane treeScrollPane = ScrollPaneFactory.createScrollPane(componentHierarchy, 20, 31);
        treeScrollPane.getVerticalScrollBar().setUnitIncrement(50);
        treeScrollPane.getVerticalScrollBar().setBlockIncrement(25);
        treeScrollPane.setBorder(JBUI.Borders.empty());

        propertiesEditor = new TabularPropertiesEditor(project, this, inheritanceManager, designer);
        handlersPanel = new HandlersPanel(project, screen);

        tabSheet = new JBTabbedPane();
        tabSheet.setTabComponentInsets(JBUI.emptyInsets());
        Font font = tabSheet.getFont();
        // The tab captions are drawn two points larger than the default tab font.
        tabSheet.setFont(font.deriveFont(font.getSize() + 2f));

        setFirstComponent(treeScrollPane);
        setSecondComponent(tabSheet);

        // The palette always sits at index 0. The selection listener relies on this when it treats
        // a tab count of 1 as "palette only" and removes tabs from index 1.
        tabSheet.insertTab("Palette", null, palette, "", 0);
        insertPropertiesAndHandlersTab();

        // Switching to the properties tab loads the selected component into it, but only when
        // exactly one component is selected.
        tabSheet.addChangeListener(event -> {
            Component c = tabSheet.getSelectedComponent();
            if (c instanceof ComponentPropertiesPanel) {
                Collection<com.vaadin.ui.Component> components = componentHierarchy.getSelectedComponents();
                if (components.size() == 1) {
                    ((ComponentPropertiesPanel) c).setComponent(components.iterator().next());
                }
            }
        });
    }

    /**
     * Properties always goes to index 1. Handlers is added at index 2 only for a screen whose type
     * is new, that does not extend another screen and that has a single controller.
     */
    final void insertPropertiesAndHandlersTab() {
        tabSheet.insertTab(PROPERTIES_CAPTION, null, propertiesEditor, "", 1);
        if (screen.getType().isNew() && !screen.isExtends()
                && screen.getSingleController() != null) {
            tabSheet.insertTab("Handlers", null, handlersPanel, "", 2);
        }
    }

    public Project getProject(ScreenLayoutDesigner designer) {
        return designer.getProject();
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

    @Nullable
    public ComponentHierarchy getComponentHierarchy() {
        return componentHierarchy;
    }

    public void setActiveComponent(@Nullable com.vaadin.ui.Component... components) {
        componentHierarchy.selectValue(components);
    }

    public String getComponentId(com.vaadin.ui.Component component) {
        return componentHierarchy.getComponentId(component, false);
    }

    public void setComponentName(com.vaadin.ui.Component component, String name) {
        componentHierarchy.setComponentName(component, name);
    }

    public void setComponentId(com.vaadin.ui.Component component, String id) {
        // The current id is read before the change so it can be restored if the new id is
        // rejected.
        String oldId = componentHierarchy.getComponentId(component, false);
        try {
            componentHierarchy.setComponentId(component, id, true);
        } catch (IllegalArgumentException e) {
            // On rejection the old id is put back, with false as the last argument instead of
            // true. The component is selected again, and the original exception is rethrown to the
            // caller.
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
     * The editor root is set before the hierarchy's target, and the tree is rebuilt last from that
     * target.
     */
    private void refresh(RootComponent target) {
        editor.setRoot(target);
        componentHierarchy.setTarget(target);
        componentHierarchy.refresh();
    }

    public com.vaadin.ui.Component getRootComponent() {
        return target.getRoot();
    }

    public com.vaadin.ui.Component findComponent(String id) {
        return componentHierarchy.getComponent(id);
    }

    public TabularPropertiesEditor getPropertiesEditor() {
        return propertiesEditor;
    }

    public void openComponentInTabSheet(java.awt.Component component) {
        int index = tabSheet.indexOfComponent(component);
        // A component that is not a tab gives index -1, and the current selection is kept.
        if (index != -1) {
            tabSheet.setSelectedIndex(index);
        }
    }

    public void openPaletteTab() {
        tabSheet.setSelectedComponent(palette);
    }

    public java.awt.Component getSelectedComponentFromTabSheet() {
        return tabSheet.getSelectedComponent();
    }

    @Override
    public void componentPropertyChange(com.vaadin.ui.Component component, ComponentProperty property,
                                        Object value) {
        // An XML tag is only used for XmlTagOwner components on screens that do not extend
        // another; otherwise the change reaches only the model.
        XmlTag xmlTag = component instanceof XmlTagOwner && !screen.isExtends()
                ? ((XmlTagOwner) component).getTag() : null;
        if (ComponentProperties.ID.equals(property)) {
            try {
                // An empty or null id turns the tree label back into the component's simple name
                // and clears the id. A non-empty id becomes both the id and the label.
                if (StringUtils.isEmpty((String) value)) {

                    componentHierarchy.setComponentName(component,
                            ComponentModelMapper.getComponentSimpleName(component));

                    componentHierarchy.setComponentId(component, null, false);
                } else {
                    componentHierarchy.setComponentId(component, (String) value, false);
                    componentHierarchy.setComponentName(component, (String) value);
                }
                // The tree is told about the change only after both the name and the id are
                // updated.
                componentHierarchy.componentChanged(component);

                if (xmlTag != null) {
                    property.commitToTag(xmlTag, value);
                }
            } catch (IllegalArgumentException e) {
                // A rejected id leaves the component unchanged and is reported.
                String caption = "Unable to set property '" + property + "'";
                CubaNotificationsManager.showNotification(caption,
                        e.getMessage(),
                        NotificationType.INFORMATION, getProject(designer));
                log.info(caption, e);
            }
        } else {
            try {
                // The value is set on the component before it is committed to the tag, so a
                // failing setValue leaves the XML unchanged.
                property.setValue(component, value);
                if (xmlTag != null) {
                    property.commitToTag(xmlTag, value);
                }
                postPropertyChange(component, property);
            } catch (NumberFormatException e) {
                String caption = "Unable to set property '" + property + "'";
                String description = "Invalid number '" + value + "'";
                CubaNotificationsManager.showNotification(caption,
                        description,
                        NotificationType.INFORMATION, getProject(designer));
                log.info(caption, e);
                // The user already saw the notification, so the caller gets a SilentException that
                // carries the same description.
                throw new SilentException(description, false);
            } catch (Exception e) {
                // The checks run in order. For example, a split position property with the value
                // "abc" whose cause is a NumberFormatException is shown as "Invalid split position
                // value: abc".
                String description;
                Throwable cause = e.getCause();
                if (cause instanceof NumberFormatException
                        && property instanceof SplitPositionComponentProperty) {
                    description = "Invalid split position value: " + value;
                } else if (e instanceof IllegalArgumentException) {
                    description = e.getMessage();
                } else if (e instanceof SilentException) {
                    description = e.getMessage();
                } else if (cause instanceof SilentException) {
                    description = cause.getMessage();
                } else {
                    // For a reflective call, the exception thrown inside the called method is
                    // shown instead of the wrapper.
                    description = e instanceof InvocationTargetException
                            ? ((InvocationTargetException) e).getTargetException().toString()
                            : e.toString();
                }
                String caption = "Unable to set property '" + property + "'";
                CubaNotificationsManager.showNotification(caption,
                        description,
                        NotificationType.INFORMATION, getProject(designer));
                log.info(caption, e);
                throw new SilentException(description, false);
            }
        }
    }

    private void postPropertyChange(com.vaadin.ui.Component component, ComponentProperty property) {
        // Columns are rebuilt when a Table's table data source or data container changes, or when
        // a DataGrid's data source or data container changes.
        if ((component instanceof Table &&
                (property == GuiComponentProperties.TABLE_DATASOURCE
                        || property == GuiComponentProperties.DATA_CONTAINER))
                || (component instanceof DataGrid
                && (property == GuiComponentProperties.DATASOURCE
                || property == GuiComponentProperties.DATA_CONTAINER))) {
            // With plain set, an unresolved data source still yields the two column names "a" and
            // "b".
            Set<String> dsProperties = getDsProperties(property, component, true);
            TableColumns tableColumns = new TableColumns();
            for (String dsProperty : dsProperties) {
                TableColumn tableColumn = new TableColumn();
                // DataGrid columns are keyed by "property" and table columns by "id". For example,
                // properties name and email give two TableColumn children with those values.
                tableColumn.setPropertyValue(component instanceof DataGrid ? "property" : "id",
                        dsProperty);
                tableColumns.getChildren().add(tableColumn);
            }

            SdPropertyItem propertyItem;
            // GroupTable is tested first, so it gets the group table columns item instead of the
            // plain table one.
            if (component instanceof GroupTable) {
                propertyItem = propertyToItemMap.get(GuiComponentProperties.GROUP_TABLE_COLUMNS);
            } else if (component instanceof DataGrid) {
                propertyItem = propertyToItemMap.get(GuiComponentProperties.DATA_GRID_COLUMNS);
            } else {
                propertyItem = propertyToItemMap.get(GuiComponentProperties.TABLE_COLUMNS);
            }
            if (propertyItem != null) {
                propertyItem.setValue(tableColumns);
            }
        } else if (component instanceof FieldGroup
                && property == GuiComponentProperties.DATASOURCE) {
            // Without plain, an unresolved data source yields no properties.
            Set<String> dsProperties = getDsProperties(property, component, false);
            FieldsValue fieldsValue = new FieldsValue();
            FieldGroupColumn column = new FieldGroupColumn();
            // Every property becomes a field inside one column that is 250px wide.
            column.setPropertyValue("width", "250px");

            for (String dsProperty : dsProperties) {
                FieldGroupField field = new FieldGroupField();
                field.setPropertyValue("property", dsProperty);
                column.getChildren().add(field);
            }
            SdPropertyItem propertyItem = propertyToItemMap.get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (propertyItem != null) {
                // An empty column is not added, so a data source with no properties still replaces
                // the old fields with an empty FieldsValue.
                if (!column.getChildren().isEmpty()) {
                    fieldsValue.getChildren().add(column);
                }
                propertyItem.setValue(fieldsValue);
            }
        }
        // For a component bound to both data and options, a warning is shown when both point to
        // the same non-blank id.
        if ((property instanceof DatasourceComponentProperty
                || property instanceof DataContainerProperty)
                && (component instanceof DataAware)
                && component instanceof HasOptionsDatasource) {
            String dataId = ((DataAware) component).getDataId();
            String optDataId = ((HasOptionsDatasource) component).getOptionsData();
            if (StringUtils.isNotBlank(dataId) && dataId.equals(optDataId)) {
                CubaNotificationsManager.showNotification("WARNING", "datasource and" +
                        " optionsDatasource are the same" +
                        " for the component '" + getComponentId(component) + "'");
            }
        }

        // Any change on an actions holder re-checks which actions still exist.
        if (component instanceof GuiComponent.ActionsHolder) {
            removeDeletedActionsFromComponents((GuiComponent.ActionsHolder) component);
        }
    }

    private Set<String> getDsProperties(ComponentProperty property, com.vaadin.ui.Component component,
                                        boolean plain) {
        Collection<AbstractDataDatasource> dataDatasources = RootWindow
                .getInstance(component).getAllDataDatasources();
        AbstractDataDatasource ds = null;
        // The property's value is the data source id, and the first data source with an equal
        // component id wins. Objects.equals means a null id matches only a source whose id is also
        // null.
        String dsId = (String) property.getValue(component);
        for (AbstractDataDatasource dataDatasource : dataDatasources) {
            if (Objects.equals(dataDatasource.getComponentId(), dsId)) {
                ds = dataDatasource;
                break;
            }
        }
        // LinkedHashSet keeps the order in which properties are found and drops duplicates.
        Set<String> dsProperties = new LinkedHashSet<>();
        if (ds == null) {
            if (plain) {
                dsProperties.add("a");
                dsProperties.add("b");
            }
            return dsProperties;
        }
        // A key-value data source lists its own declared property names, and entity lookup is
        // skipped.
        if (ds.isKeyValueDs()) {
            Collection<DatasourceProperty> datasourceProperties = ds.getProperties();
            for (DatasourceProperty datasourceProperty : datasourceProperties) {
                dsProperties.add(datasourceProperty.getName());
            }
            return dsProperties;
        }
        Entity entity = ds.getEntityObj(screen.getProject());
        HasComponents parent = ds.getParent();
        // If the entity is not resolved directly but the parent data source has an entity and this
        // source names a property, the entity is taken from that parent attribute. This happens
        // only when the attribute is a class reference or embedded.
        if (entity == null && parent instanceof AbstractDataDatasource
                && ((AbstractDataDatasource) parent).getEntity() != null
                && !Strings.isNullOrEmpty(ds.getProperty())) {
            Entity parentEntity = ((AbstractDataDatasource) parent)
                    .getEntityObj(screen.getProject());
            if (parentEntity != null) {
                EntityAttribute attribute = parentEntity.getAttribute(ds.getProperty());
                if (attribute != null && (attribute.isClass() || attribute.isEmbedded())) {
                    entity = (Entity) attribute.getType();
                }
            }
        }
        if (entity != null) {
            View view = entity.getView(ds.getViewName());
            // Without a named view, every attribute is used that is not system, not system-level
            // and not a class reference. The "id" attribute is also dropped for non-persistent
            // entities.
            if (view == null) {
                boolean entityNotPersistent = entity.isNonPersistent();
                for (EntityAttribute attribute : entity.getAllAttributes()) {
                    if (!attribute.isSystem() && !attribute.isSystemLevel()
                            && !attribute.isClass()
                            && !(entityNotPersistent && "id".equals(attribute.getName()))) {
                        dsProperties.add(attribute.getName());
                    }
                }
            } else {
                Module module = screen.getModule();
                // View properties are only read when the screen has a module. They pass the same
                // system and class-reference filters.
                if(module != null) {
                    List<View.Property> allProperties = view.getAllProperties(screen.getProject());
                    for (View.Property property1 : allProperties) {
                        String propName = property1.getName();
                        EntityAttribute attribute = entity.getAttributeEx(propName);
                        if (attribute != null && !attribute.isSystem()
                                && !attribute.isSystemLevel()
                                && !attribute.isClass()) {
                            dsProperties.add(propName);
                        }
                    }
                }
                // Meta properties declared on the entity are added after the view properties,
                // including when the module is null.
                for (EntityAttribute attribute : entity.getAttributes()) {
                    if (attribute.isMetaProperty()) {
                        dsProperties.add(attribute.getName());
                    }
                }
            }
        }
        return dsProperties;
    }

    public LayoutEditor getLayoutEditor() {
        return editor;
    }

    public void postInit() {
        componentHierarchy.postInit();
        // Expanding all tree items is deferred to the application queue and runs after the
        // hierarchy's postInit.
        ApplicationManager.getApplication().invokeLater(() ->
                componentHierarchy.expandItemsRecursively());
        palette.refreshLocCaptionProvider();
    }

    public CodeNavigator getCodeNavigator() {
        return codeNavigator;
    }

    public ScreenLayoutDesigner getDesigner() {
        return designer;
    }

    public Map<ComponentProperty, SdPropertyItem> getPropertyToItemMap() {
        return propertyToItemMap;
    }

    public void stopPropertiesCellEditingIfNeeded() {
        if (propertiesEditor == null) {
            return;
        }

        // Editing is only stopped while the properties editor is the visible tab. stopCellEditing
        // commits the value that is still being edited.
        if (propertiesEditor != tabSheet.getSelectedComponent()) {
            return;
        }

        TableCellEditor cellEditor =
                propertiesEditor.getPropertiesTable().getCellEditor();
        if (cellEditor != null) {
            cellEditor.stopCellEditing();
        }
    }

    private void removeDeletedActionsFromComponents(GuiComponent.ActionsHolder actionsHolder) {
        // For example, a holder with id "customers" and actions create and edit gives the set
        // "customers.create" and "customers.edit". A component whose action is "customers.remove"
        // then has its ACTION property cleared.
        String componentPrefix = ((com.telsaria.studio.ui.sd.layout.gui.Identifiable) actionsHolder).getComponentId() + ".";
        Set<String> actions = actionsHolder.getActions().stream()
                .map(action -> componentPrefix + action.getId())
                .collect(Collectors.toSet());
        ModelHelper.acceptChildrenRecursively(RootWindow.getInstance((com.vaadin.ui.Component) actionsHolder).getLayout(),
                component -> {
                    if (component instanceof GuiComponent.ActionOwner) {
                        String componentAction = ((GuiComponent.ActionOwner) component).getAction();
                        // The prefix ends with a dot, so actions of a holder named
                        // "customersTable" do not match "customers." and are left alone.
                        if (componentAction != null
                                && componentAction.startsWith(componentPrefix)) {
                            if (!actions.contains(componentAction)) {
                                designer.setComponentProperty(component,
                                        GuiComponentProperties.ACTION, null);
                            }
                        }
                    }
                });
    }
}
