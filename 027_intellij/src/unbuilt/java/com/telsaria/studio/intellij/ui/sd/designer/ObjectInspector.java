/*
 * Swing panel that shows and edits the component selected in the screen designer's hierarchy tree.
 * It receives each property edit through componentPropertyChange, applies it to the component,
 * writes it to the component's XML tag or commits the whole screen, and then runs follow-up work
 * in postPropertyChange. That follow-up can regenerate table or field-group columns from the bound
 * datasource, rename references to a renamed action, or refresh table columns. activate binds the
 * panel to a designer and registers the listeners, and deactivate clears that state.
 * ComponentHierarchyChangeListener reacts to tree selection: it adds or removes the tabs and loads
 * the selected component into the visible tab.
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
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ComponentHierarchyManager;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ObjectInspectorManager;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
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
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.JBUI;
import com.vaadin.ui.HasComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.table.TableCellEditor;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.intellij.openapi.application.ApplicationManager;
import com.vaadin.ui.TabSheet;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;

public class ObjectInspector extends JPanel implements ScreenDesignerComponent,
        PropertyChangeManager.ComponentPropertyListener {

    private static Logger log = Logger.getInstance(ObjectInspector.class);

    /**
     * Caption of the properties tab, which insertPropertiesAndHandlersTab always places at index
     * 0.
     */
    private static final String PROPERTIES_CAPTION = "Properties";

    /**
     * Created once in the constructor and registered on the hierarchy tree on each activate; it
     * shares the tabbed pane, info panel and properties editor of this inspector.
     */
    private final ComponentHierarchyChangeListener componentHierarchyChangeListener;

    /**
     * Holds tabs only while exactly one tree node is selected; the selection listener inserts them
     * and removes them again.
     */
    final JBTabbedPane tabbedPane;

    final InfoPanel infoPanel;

    private HandlersPanel handlersPanel;

    Project project;

    /**
     * Designer root, set in activate and cleared in deactivate; getRootComponent dereferences it,
     * so calling that while no designer is active throws a NullPointerException.
     */
    private RootComponent target;

    TabularPropertiesEditor propertiesEditor;

    /**
     * Null while no designer is active; it decides whether edits go to a component's XML tag or to
     * a whole-screen commit.
     */
    @Nullable
    private Screen screen;

    @Nullable
    ScreenLayoutDesigner designer;

    /**
     * Copied from the designer on activate and nulled on deactivate.
     */
    private ComponentModel ancestorModel;

    @Nullable
    private CodeNavigator codeNavigator;

    /**
     * Maps a property to its editor row so postPropertyChange can set a derived value, such as the
     * generated field-group fields, on the row the user sees; this class only reads it, and
     * callers fill it through getPropertyToItemMap.
     */
    private Map<ComponentProperty, SdPropertyItem> propertyToItemMap = new HashMap<>();

    /**
     * Delegates to the project-level manager, whose NN getter returns the inspector instance.
     */
    public static ObjectInspector getInstance(@NotNull Project project) {
        return ObjectInspectorManager.getInstance(project).getDesignerComponentNN();
    }

    /**
     * Both editors receive the project parameter directly, because they are built before the field
     * is assigned.
     */
    public ObjectInspector(Project project) {
        super();
        propertiesEditor = new TabularPropertiesEditor(project, this);
        handlersPanel = new HandlersPanel(project);
        this.project = project;
        this.componentHierarchyChangeListener = new ComponentHierarchyChangeListener(this);
        setLayout(new BorderLayout());

        this.infoPanel = new InfoPanel();
        add(infoPanel, BorderLayout.NORTH);

        tabbedPane = new JBTabbedPane();
        tabbedPane.setTabComponentInsets(JBUI.emptyInsets());
        // When the user switches to a ComponentPropertiesPanel tab, the single selected component
        // is pushed into it so the newly shown tab is not stale; with zero or several selected,
        // the tab keeps its content.
        tabbedPane.addChangeListener(e -> {
            Component selectedComponent = tabbedPane.getSelectedComponent();
            if (selectedComponent instanceof ComponentPropertiesPanel) {
                ComponentHierarchy componentHierarchy = ComponentHierarchyManager.getInstance(project)
                        .getDesignerComponentNN();
                Collection selectedComponents = componentHierarchy.getSelectedComponents();
                if (selectedComponents.size() == 1) {
                    ((ComponentPropertiesPanel) selectedComponent).setComponent(
                            ((com.vaadin.ui.Component) selectedComponents.iterator().next()));
                }
            }
        });
        add(tabbedPane, BorderLayout.CENTER);
    }


    /**
     * Properties always go in at index 0 and Handlers at index 1, and only for a new-type,
     * non-extending screen with a single controller. The selection listener relies on this layout
     * when it removes at most two tabs from index 0.
     */
    final void insertPropertiesAndHandlersTab() {
        tabbedPane.insertTab(PROPERTIES_CAPTION, null, propertiesEditor, "", 0);
        if (screen != null && screen.getType().isNew() && !screen.isExtends()
                && screen.getSingleController() != null) {
            tabbedPane.insertTab("Handlers", null, handlersPanel, "", 1);
        }
    }

    public Project getProject() {
        return project;
    }

    @org.jetbrains.annotations.Nullable
    public Screen getScreen() {
        return screen;
    }

    /**
     * Decided by the presence of an ancestor screen, not by the screen's extends flag used
     * elsewhere in this class.
     */
    public boolean isScreenExtends() {
        return this.screen != null && screen.getAncestorScreen() != null;
    }

    public ComponentModel getAncestorModel() {
        return ancestorModel;
    }

    public com.vaadin.ui.Component getRootComponent() {
        return target.getRoot();
    }

    /**
     * Entry point for every edit made in the properties table. Errors raised while setting a
     * non-id property are shown as a notification and rethrown as SilentException, so the caller
     * sees the failure without a second error dialog.
     */
    @Override
    public void componentPropertyChange(com.vaadin.ui.Component component,
                                        ComponentProperty property,
                                        Object value) {
        // The tag is resolved only for tag-owning components of a non-extending screen; for an
        // extending screen it stays null, so commitToTag falls back to committing the whole
        // screen.
        XmlTag xmlTag = component instanceof XmlTagOwner && screen != null && !screen.isExtends() ?
                ((XmlTagOwner) component).getTag() : null;

        // The id is applied through the hierarchy instead of property.setValue: an empty id clears
        // it and restores the simple type name as the node label, while a non-empty id becomes
        // both the id and the label.
        if (ComponentProperties.ID.equals(property)) {
            try {
                ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(project);
                if (StringUtils.isEmpty(((String) value))) {
                    componentHierarchy.setComponentName(component, ComponentModelMapper.getComponentSimpleName(component));
                    componentHierarchy.setComponentId(component, null, false);
                } else {
                    componentHierarchy.setComponentId(component, ((String) value), false);
                    componentHierarchy.setComponentName(component, ((String) value));
                }
                componentHierarchy.componentChanged(component);
                // If the hierarchy rejects the id with IllegalArgumentException, the commit and
                // info-panel update are skipped and the exception is dropped, so nothing is
                // written.
                commitToTag(property, value, xmlTag);
                infoPanel.updateSelectedNode(componentHierarchy);
            } catch (IllegalArgumentException ignore) {
            }
        } else {
            try {
                // Components that cannot carry a real id still get their tree label changed to the
                // typed value; the value itself is then set like any other property.
                if (component instanceof IdNotSupported && property.isId()) {
                    ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(project);
                    if (StringUtils.isEmpty(((String) value))) {
                        componentHierarchy.setComponentName(component, ComponentModelMapper.getComponentSimpleName(component));
                    } else {
                        componentHierarchy.setComponentName(component, ((String) value));
                    }
                    componentHierarchy.componentChanged(component);
                }
                // The old value is read before setting so postPropertyChange can compare old and
                // new, for example when rewriting references to a renamed action id.
                Object oldValue = property.getValue(component);
                property.setValue(component, value);
                commitToTag(property, value, xmlTag);
                postPropertyChange(component, property, oldValue);
            } catch (NumberFormatException e) {
                String title = "Unable to set property '" + property + "'";
                String text = "Invalid number '" + value + "'";
                CubaNotificationsManager.showNotification(title, text, NotificationType.INFORMATION, getProject());
                log.info(title, e);
                throw new SilentException(text, false);
            } catch (Exception e) {
                // The message is chosen in order. A NumberFormatException wrapped by a
                // split-position setter gives "Invalid split position value: 12x". An
                // IllegalArgumentException or SilentException gives its own message, and a wrapped
                // SilentException gives the cause's message. Anything else gives the exception
                // text, unwrapping an InvocationTargetException to its target.
                Throwable cause = e.getCause();
                String text;
                if (cause instanceof NumberFormatException && property instanceof SplitPositionComponentProperty) {
                    text = "Invalid split position value: " + value;
                } else if (e instanceof IllegalArgumentException) {
                    text = e.getMessage();
                } else if (e instanceof SilentException) {
                    text = e.getMessage();
                } else if (cause instanceof SilentException) {
                    text = cause.getMessage();
                } else {
                    text = e instanceof InvocationTargetException ?
                            ((InvocationTargetException) e).getTargetException().toString() :
                            e.toString();
                }
                String title = "Unable to set property '" + property + "'";
                CubaNotificationsManager.showNotification(title, text, NotificationType.INFORMATION, getProject());
                log.info(title, e);
                throw new SilentException(text, false);
            }
        }
    }

    /**
     * With a tag, only that property is written into the tag. With no tag on an extending screen,
     * the designer commits the whole screen. With no tag on a non-extending screen, nothing is
     * written. The designer's activate state is cleared in every case where a designer exists.
     */
    public void commitToTag(ComponentProperty property,
                            Object value,
                            XmlTag xmlTag) {
        if (xmlTag != null) {
            property.commitToTag(xmlTag, value);
        } else if (screen != null && designer != null && screen.isExtends()) {
            designer.commit(screen);
        }
        if (designer != null) {
            designer.clearActivateState();
        }
    }

    /**
     * Follow-up after a property has been set. Each block below checks a different component and
     * property pair, so one change can trigger several of them, for example the datasource warning
     * together with column regeneration.
     */
    @SuppressWarnings("unchecked")
    public void postPropertyChange(com.vaadin.ui.Component component, ComponentProperty property, Object oldValue) {
        ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(project);
        // Because && binds tighter than ||, this matches a Table whose table datasource or data
        // container changed, or a DataGrid whose datasource or data container changed.
        if (component instanceof Table &&
                (property == GuiComponentProperties.TABLE_DATASOURCE
                        || property == GuiComponentProperties.DATA_CONTAINER)
                || component instanceof DataGrid &&
                (property == GuiComponentProperties.DATASOURCE
                        || property == GuiComponentProperties.DATA_CONTAINER)) {
            DesignerComponentProcessor componentProcessor = componentHierarchy.getComponentProcessor();
            // Column regeneration happens only when the hierarchy has a component processor. The
            // old columns container is removed first so the table never holds two column sets, and
            // the new columns are then named after their ids in the tree.
            if (componentProcessor != null) {
                AbstractTable table = (AbstractTable) component;
                TableColumns tableColumnsComponent = table.getTableColumnsComponent();
                if (tableColumnsComponent != null) {
                    componentProcessor.remove(tableColumnsComponent, table, true);
                }
                TableColumns tableColumns = getTableColumns(component, property);
                componentProcessor.add(tableColumns, table);
                for (TableColumn column : table.<TableColumn>getAllColumns()) {
                    componentHierarchy.setComponentNameAsId(column);
                }
            }
        } else if (component instanceof FieldGroup && (property == GuiComponentProperties.DATASOURCE)) {
            Set<String> dsProperties = getDsProperties(property, component, false);
            FieldsValue fieldsValue = new FieldsValue();
            FieldGroupColumn column = new FieldGroupColumn();
            column.setPropertyValue("width", "250px");
            for (String dsProperty : dsProperties) {
                FieldGroupField field = new FieldGroupField();
                field.setPropertyValue("property", dsProperty);
                column.getChildren().add(field);
            }
            SdPropertyItem item = propertyToItemMap.get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            // The value is applied only if the fields row is present in propertyToItemMap;
            // otherwise the computed fields are dropped.
            if (item != null) {
                if (!column.getChildren().isEmpty()) {
                    fieldsValue.getChildren().add(column);
                }
                item.setValue(fieldsValue);
            }
        }

        // Warns, without blocking the edit, when a component's data and options data name the same
        // non-blank id.
        if ((property instanceof DatasourceComponentProperty
                || property instanceof DataContainerProperty)
                && component instanceof DataAware
                && component instanceof HasOptionsDatasource) {
            String dataId = ((DataAware) component).getDataId();
            String optionsData = ((HasOptionsDatasource) component).getOptionsData();
            if (StringUtils.isNotBlank(dataId) && dataId.equals(optionsData)) {
                CubaNotificationsManager.showNotification("WARNING",
                        "datasource and optionsDatasource are the same for the component '"
                                + componentHierarchy.getComponentId(component) + "'");
            }
        }

        // A renamed action has its references rewritten, and an enclosing picker field refreshes
        // its actions to pick up the new id.
        if (property == GuiComponentProperties.ACTION_ID && component instanceof Action) {

            updateActionId(((Action) component), oldValue);

            PickerField field = ((PickerField) ModelHelper.findParentComponent(component, PickerField.class));
            if (field != null) {
                field.updateActions();
            }
        }

        // Any of these column properties changing makes the enclosing table rebuild its columns; a
        // column outside a table is left alone.
        if (component instanceof TableColumn && (property == GuiComponentProperties.TABLE_COLUMN_COLUMN_ID
                || property == GuiComponentProperties.TABLE_COLUMN_PROPERTY
                || property == GuiComponentProperties.TABLE_COLUMN_WIDTH
                || property == GuiComponentProperties.VISIBLE
                || property == GuiComponentProperties.COLLAPSED
                || property == GuiComponentProperties.CAPTION
                || property == GuiComponentProperties.TABLE_COLUMN_ALIGN
                || property == GuiComponentProperties.TABLE_COLUMN_LINK)) {

            AbstractTable table = (AbstractTable) ModelHelper.findParentComponent(component, AbstractTable.class);
            if (table != null) {
                table.updateColumns();
            }
        }
    }

    /**
     * Only a String old id can be renamed from, so a null or non-string old value ends here, as
     * does an action with no holder.
     */
    public void updateActionId(@NotNull Action action, Object oldValue) {
        if (!(oldValue instanceof String)) {
            return;
        }
        GuiComponent.ActionsHolder actionsHolder = action.getActionsHolder();
        if (actionsHolder == null) {
            return;
        }

        updateActionId(actionsHolder, action, (String) oldValue);
    }

    /**
     * References use the full id, holder id plus dot plus action id. For example, with holder
     * "usersTable", old "edit" and new "editUser", every component in the root layout whose action
     * is "usersTable.edit" is set to "usersTable.editUser". An empty new id sets those references
     * to null.
     */
    public void updateActionId(@NotNull GuiComponent.ActionsHolder actionsHolder, @NotNull Action action, String oldActionId) {
        if (designer == null) {
            return;
        }

        String componentId = actionsHolder.getComponentId();
        if (StringUtil.isEmpty(componentId)) {
            return;
        }

        String newActionId = action.getActionId();
        // Nothing is rewritten when the id is unchanged or there was no old id, since no reference
        // could point at an empty one.
        if (Objects.equals(newActionId, oldActionId) || StringUtil.isEmpty(oldActionId)) {
            return;
        }

        String oldFullActionId = componentId + "." + oldActionId;
        String newFullActionId = StringUtil.isEmpty(newActionId) ? null : componentId + "." + newActionId;

        RootWindow root = RootWindow.getInstance(action);
        // The visitor returns true for every node and checks each ActionOwner, so references are
        // rewritten across the whole root layout.
        ModelHelper.acceptChildrenRecursively(root.getLayout(),
                hasAction -> {
                    if (hasAction instanceof GuiComponent.ActionOwner) {
                        if (Objects.equals(oldFullActionId, ((GuiComponent.ActionOwner) hasAction).getAction())) {
                            designer.setComponentProperty(hasAction, GuiComponentProperties.ACTION, newFullActionId);
                        }
                    }
                    return true;
                });
    }

    /**
     * Builds one column for each datasource property, with the column id equal to the property
     * name; DataGrid columns also get the property and are editable. For an unbound datasource the
     * placeholders give two columns, "a" and "b".
     */
    @NotNull
    public TableColumns getTableColumns(com.vaadin.ui.Component component, ComponentProperty property) {
        Set<String> dsProperties = getDsProperties(property, component, true);
        TableColumns tableColumns = new TableColumns();
        for (String dsProperty : dsProperties) {
            TableColumn column = new TableColumn();
            if (component instanceof DataGrid) {
                column.setProperty(dsProperty);
                column.setEditable(true);
            }
            column.setColumnId(dsProperty);
            tableColumns.addComponent(column);
        }
        return tableColumns;
    }

    /**
     * Resolves the property's value as the id of a data datasource in the root window and lists
     * that datasource's usable property names. The value must be a String or null. The
     * LinkedHashSet keeps discovery order and drops duplicates.
     */
    private Set<String> getDsProperties(ComponentProperty property,
                                        com.vaadin.ui.Component component,
                                        boolean addPlaceholders) {
        Collection<AbstractDataDatasource> dataDatasources = RootWindow.getInstance(component).getAllDataDatasources();
        AbstractDataDatasource<?> dataDatasource = null;
        String dsValue = ((String) property.getValue(component));
        // The first datasource whose component id equals the value wins; a null value matches only
        // a datasource with a null id.
        for (AbstractDataDatasource ds : dataDatasources) {
            if (Objects.equals(ds.getComponentId(), dsValue)) {
                dataDatasource = ds;
                break;
            }
        }
        Set<String> properties = new LinkedHashSet<>();
        if (dataDatasource == null) {
            // without a bound datasource, fill in sample column names
            if (addPlaceholders) {
                properties.add("a");
                properties.add("b");
            }
            return properties;
        }
        // Key-value datasources have no entity, so their declared property names are used as they
        // are.
        if (dataDatasource.isKeyValueDs()) {
            Collection<DatasourceProperty> allProperties = dataDatasource.getProperties();
            for (DatasourceProperty prop : allProperties) {
                properties.add(prop.getName());
            }
            return properties;
        }

        Entity entityObj = dataDatasource.getEntityObj(project);

        // A nested datasource with no entity of its own borrows the type of its parent entity's
        // attribute named by its property, but only when that attribute is a class or embedded
        // type.
        HasComponents parent = dataDatasource.getParent();
        if (entityObj == null && parent instanceof AbstractDataDatasource
                && ((AbstractDataDatasource) parent).getEntity() != null
                && !Strings.isNullOrEmpty(dataDatasource.getProperty())) {
            Entity parentEntity = ((AbstractDataDatasource) parent).getEntityObj(project);
            if (parentEntity != null) {
                EntityAttribute attribute = parentEntity.getAttribute(dataDatasource.getProperty());
                if (attribute != null && (attribute.isClass() || attribute.isEmbedded())) {
                    entityObj = ((Entity) attribute.getType());
                }
            }
        }

        // Without a view, every suitable attribute of the entity is listed. With a view, only
        // suitable view properties are listed, and only when the screen has a module; the entity's
        // meta properties are then added without the suitability check. With no entity resolved,
        // the set stays empty.
        if (entityObj != null) {
            View view = dataDatasource.getView(entityObj);
            if (view == null) {
                List<EntityAttribute> allAttributes = entityObj.getAllAttributes();
                for (EntityAttribute attr : allAttributes) {
                    if (isSuitableAttr(attr)) {
                        properties.add(attr.getName());
                    }
                }
            } else {
                Module module = screen == null ? null : screen.getModule();
                if (module != null) {
                    List<View.Property> viewProperties = view.getAllProperties(module.getProject());
                    for (View.Property viewProperty : viewProperties) {
                        String name = viewProperty.getName();
                        EntityAttribute attribute = entityObj.getAttributeEx(name);
                        if (isSuitableAttr(attribute)) {
                            properties.add(name);
                        }
                    }
                }

                for (EntityAttribute entityAttribute : entityObj.getAttributes()) {
                    if (entityAttribute.isMetaProperty()) {
                        properties.add(entityAttribute.getName());
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Rejects null and system attributes, and also class-typed attributes whose cardinality is
     * to-many. For example, a collection of child entities is dropped, while a to-one reference or
     * a scalar field is kept.
     */
    private boolean isSuitableAttr(@Nullable EntityAttribute attribute) {
        if (attribute != null && !attribute.isSystem() && !attribute.isSystemLevel()) {
            EntityAttribute.Cardinality cardinality = attribute.getCardinality();
            return !attribute.isClass() || cardinality == null || !cardinality.isMany();
        } else {
            return false;
        }
    }

    @Nullable
    public CodeNavigator getCodeNavigator() {
        return codeNavigator;
    }

    @org.jetbrains.annotations.Nullable
    public ScreenLayoutDesigner getDesigner() {
        return designer;
    }

    public Map<ComponentProperty, SdPropertyItem> getPropertyToItemMap() {
        return propertyToItemMap;
    }

    /**
     * The panels are deactivated before the designer listener is removed and the fields are
     * nulled. Afterwards getScreen, getDesigner and getCodeNavigator return null until the next
     * activate.
     */
    @Override
    public void deactivate() {
        handlersPanel.deactivate();
        propertiesEditor.deactivate();
        if (designer != null) {
            designer.removeListener(this);
        }
        designer = null;
        screen = null;
        codeNavigator = null;
        ancestorModel = null;
        target = null;
    }

    /**
     * Screen, navigator, ancestor model and root all come from the given designer.
     */
    @Override
    public void activate(@NotNull ScreenLayoutDesigner designer) {
        this.designer = designer;
        this.screen = designer.getScreen();
        this.codeNavigator = designer.getCodeNavigator();

        // Removing before adding keeps a repeated activate from registering this listener twice on
        // the designer, and likewise on the tree below.
        designer.removeListener(this);
        designer.addListener(this);

        ComponentHierarchy componentHierarchy =
                ComponentHierarchyManager.getInstance(designer.getProject()).getDesignerComponentNN();
        componentHierarchy.removeTreeSelectionListener(componentHierarchyChangeListener);
        componentHierarchy.addTreeSelectionListener(componentHierarchyChangeListener);

        propertiesEditor.activate(designer);
        handlersPanel.activate(designer);

        this.ancestorModel = designer.ancestorModel;

        target = designer.root;
        // The layout editor's root is set inside UiWrapper.run with the designer's app, on the UI
        // side instead of directly from this thread.
        UiWrapper.run(designer.getApp(), () -> {
            designer.getLayoutEditor().setRoot(target);
        });
    }

    /**
     * Commits a pending cell edit, so a typed value is not lost, but only when the properties tab
     * is the one showing; otherwise the table is left untouched.
     */
    public void stopPropertiesCellEditingIfNeeded() {
        if (propertiesEditor == null) {
            return;
        }
        if (propertiesEditor != tabbedPane.getSelectedComponent()) {
            return;
        }
        TableCellEditor cellEditor = propertiesEditor.getPropertiesTable().getCellEditor();
        if (cellEditor != null) {
            cellEditor.stopCellEditing();
        }
    }

    /**
     * Keeps the inspector in step with the hierarchy tree. Work is deferred with invokeLater and
     * skipped if the project has been disposed by then.
     */
    static class ComponentHierarchyChangeListener implements TreeSelectionListener {
        final ObjectInspector inspector;

        ComponentHierarchyChangeListener(ObjectInspector inspector) {
            this.inspector = inspector;
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            ApplicationManager.getApplication().invokeLater(() -> {
                if (inspector.project.isDisposed()) {
                    return;
                }

                if (!(e.getSource() instanceof ComponentHierarchy)) {
                    return;
                }

                ComponentHierarchy componentHierarchy = (ComponentHierarchy) e.getSource();

                int[] selectionRows = componentHierarchy.getSelectionRows();
                int selectionCount = selectionRows == null ? 0 : selectionRows.length;
                // Exactly one selected row shows the tabs, inserting them only if there are none.
                // Any other count removes up to two tabs from index 0, which are the properties
                // tab and the handlers tab added by insertPropertiesAndHandlersTab.
                if (selectionCount == 1) {
                    if (inspector.tabbedPane.getTabCount() == 0) {
                        inspector.insertPropertiesAndHandlersTab();
                    }
                } else if (inspector.tabbedPane.getTabCount() > 0) {
                    inspector.tabbedPane.removeTabAt(0);
                    if (inspector.tabbedPane.getTabCount() > 0) {
                        inspector.tabbedPane.removeTabAt(0);
                    }
                }

                inspector.infoPanel.setVisible(selectionCount == 1);

                Collection components = componentHierarchy.getSelectedComponents();
                com.vaadin.ui.Component selectedComponent =
                        components.isEmpty() ? null : (com.vaadin.ui.Component) components.iterator().next();

                // Internal grid and horizontal layouts, and any selection other than a single row,
                // stop here after the tab update, so the editor keeps its previous content.
                if ((selectedComponent instanceof InternalGridLayout)
                        || (selectedComponent instanceof InternalHorizontalLayout)
                        || selectionCount != 1) {
                    return;
                }

                // A single selection that resolves to no component or to the root disables the
                // properties editor instead of loading it.
                if (selectedComponent == null
                        || selectedComponent instanceof RootComponent) {
                    inspector.propertiesEditor.setEnabled(false);
                    return;
                }

                inspector.propertiesEditor.setEnabled(true);

                java.awt.Component selectedTab = inspector.tabbedPane.getSelectedComponent();
                if (selectedTab instanceof ComponentPropertiesPanel) {
                    ((ComponentPropertiesPanel) selectedTab).setComponent(selectedComponent);
                }

                inspector.infoPanel.updateSelectedNode(componentHierarchy);

                // The layout editor update runs through UiWrapper.runComponent. If the component
                // sits in a TabSheet, that tab is also selected so the component becomes visible
                // in the layout.
                LayoutEditor layoutEditor = inspector.designer == null ? null : inspector.designer.getLayoutEditor();
                if (layoutEditor != null) {
                    UiWrapper.runComponent(layoutEditor, () -> {
                        layoutEditor.setActiveComponent(getComponentForActiveInLayout(selectedComponent));

                        if (selectedComponent.getParent() instanceof TabSheet) {
                            ((TabSheet) selectedComponent.getParent()).setSelectedTab(selectedComponent);
                        }
                    });
                }

            });
        }

        /**
         * Columns, column containers and column groups resolve to their enclosing table, and an
         * action or actions container resolves to its actions holder when one is found. Anything
         * else is returned unchanged.
         */
        private com.vaadin.ui.Component getComponentForActiveInLayout(com.vaadin.ui.Component selectedComponent) {
            if (selectedComponent instanceof TableColumns
                    || selectedComponent instanceof TableColumn
                    || selectedComponent instanceof TableGroup) {
                return ModelHelper.findParentComponent(selectedComponent, AbstractTable.class);
            }

            if (selectedComponent instanceof Action || selectedComponent instanceof Actions) {
                GuiComponent.ActionsHolder actionsHolder = ((GuiComponent.ActionsHolder) ModelHelper.findParentComponent(selectedComponent, GuiComponent.ActionsHolder.class));
                if (actionsHolder != null) {
                    return actionsHolder;
                }
            }

            return selectedComponent;
        }
    }

    /**
     * Strip above the tabs: the left label shows the selected node's icon and caption, and the
     * disabled right label shows its simple type name. JBColor takes one color for the light theme
     * and one for the dark theme.
     */
    static class InfoPanel extends JPanel {
        private final JBLabel leftLabel;
        private final JBLabel rightLabel;

        public InfoPanel() {
            super();
            setLayout(new BorderLayout());
            setBorder(JBUI.Borders.empty(4));
            setBackground(new JBColor(0xfcfcfc, 0x313435));
            leftLabel = new JBLabel();
            add(leftLabel, BorderLayout.WEST);
            rightLabel = new JBLabel();
            rightLabel.setEnabled(false);
            add(rightLabel, BorderLayout.EAST);
        }

        /**
         * All labels are cleared unless exactly one node is selected, because
         * getSingleSelectedNode returns null otherwise.
         */
        public void updateSelectedNode(ComponentHierarchy componentHierarchy) {
            ComponentTreeNode selectedNode = componentHierarchy.getSingleSelectedNode();
            if (selectedNode == null) {
                leftLabel.setIcon(null);
                leftLabel.setText(null);
                rightLabel.setText(null);
            } else {
                leftLabel.setIcon(selectedNode.getComponentIcon());
                leftLabel.setText(selectedNode.getCaption());
                String componentName = ComponentModelMapper.getComponentSimpleName(
                        selectedNode.getComponent());
                rightLabel.setText(componentName);
            }
        }
    }
}
