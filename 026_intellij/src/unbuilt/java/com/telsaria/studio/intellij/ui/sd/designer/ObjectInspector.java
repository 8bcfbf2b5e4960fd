/*
 * Swing panel of the screen designer that shows an info panel above a tabbed pane. The pane holds
 * a Properties tab and, for new screens with a single controller, a Handlers tab. activate binds
 * it to a ScreenLayoutDesigner (screen, code navigator, ancestor model, root, listener
 * registrations) and deactivate clears that state. In between, the designer calls
 * componentPropertyChange for each edited property. That call updates tree names/ids, writes the
 * value to the component, runs follow-up model changes in postPropertyChange (table columns, field
 * group fields, form fields, action references, expand settings, grid spans) and then commits to
 * the XML tag or the whole screen. Column and field lists are derived from the entity and view of
 * the named data source.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.readonly.ReadOnlyAttribute;
import com.telsaria.studio.backend.model.readonly.ReadOnlyEntity;
import com.telsaria.studio.backend.model.readonly.ReadOnlyProperty;
import com.telsaria.studio.backend.model.readonly.ReadOnlyView;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormInitEditor;
import com.telsaria.studio.intellij.ui.sd.designer.handler.HandlersPanel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ComponentHierarchyManager;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ObjectInspectorManager;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapperUi;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasClassName;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.JBUI;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.JPanel;
import javax.swing.table.TableCellEditor;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.*;

public class ObjectInspector extends JPanel implements ScreenDesignerComponent, PropertyChangeManager.ComponentPropertyListener {

    private static Logger log = Logger.getInstance(ObjectInspector.class);

    private static final String PROPERTIES_CAPTION = "Properties";
    private final ComponentHierarchyChangeListener componentHierarchyChangeListener;
    /**
     * tabbedPane, infoPanel, project and propertiesEditor are package-visible because
     * ComponentHierarchyChangeListener changes them directly on selection changes.
     */
    final JBTabbedPane tabbedPane;
    final InfoPanel infoPanel;

    private HandlersPanel handlersPanel;

    Project project;
    private RootComponent target;
     TabularPropertiesEditor propertiesEditor;

    @Nullable
    private Screen screen;
    @Nullable
    ScreenLayoutDesigner designer;
    private ComponentModel ancestorModel;
    @Nullable
    private CodeNavigator codeNavigator;

    /**
     * Links properties to their rows in the properties editor. It is filled from outside through
     * getPropertyToItemMap. postPropertyChange looks up FIELD_GROUP_FIELDS here to push a
     * generated value through the editor row.
     */
    private Map<ComponentProperty, SdPropertyItem> propertyToItemMap = new HashMap<>();

    public ObjectInspector(Project project) {
        this.propertiesEditor = new TabularPropertiesEditor(project, this);
        this.handlersPanel = new HandlersPanel(project);

        this.project = project;
        componentHierarchyChangeListener = new ComponentHierarchyChangeListener(this);
        setLayout(new BorderLayout());

        infoPanel = new InfoPanel();
        add(infoPanel, BorderLayout.NORTH);

        tabbedPane = new JBTabbedPane();
        tabbedPane.setTabComponentInsets(JBUI.emptyInsets());

        // When the user switches to the Properties tab, it is reloaded with the tree's selected
        // component so it does not show a stale one. With zero or several components selected, the
        // panel is left unchanged.
        tabbedPane.addChangeListener(e -> {
            java.awt.Component selectedComponent = tabbedPane.getSelectedComponent();

            if (selectedComponent instanceof ComponentPropertiesPanel) {
                ComponentHierarchy designer = ComponentHierarchyManager.getInstance(project).getDesignerComponentNN();
                Collection<Component> selectedComponents = designer.getSelectedComponents();

                if (selectedComponents.size() == 1) {
                    ((ComponentPropertiesPanel) selectedComponent).setComponent(selectedComponents.iterator().next());
                }
            }
        });

        add(tabbedPane, BorderLayout.CENTER);
    }

    public static ObjectInspector getInstance(@NotNull Project project) {
        return ObjectInspectorManager.getInstance(project).getDesignerComponentNN();
    }

    /**
     * A count of 2 means both tabs are present. With a count of 0 Properties is inserted at index
     * 0. With a count of 1 Properties is assumed to be there already and only the Handlers tab may
     * be added at index 1.
     */
    final void insertPropertiesAndHandlersTab() {
        int tabCount = tabbedPane.getTabCount();
        if (tabCount == 2) return;

        if (tabCount == 0) {
            tabbedPane.insertTab(PROPERTIES_CAPTION, null, propertiesEditor, "", 0);
        }
        if (screen != null && screen.getType().isNew() && screen.getSingleController() != null ) {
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

    public boolean isScreenExtends() {
        return screen != null && screen.getAncestorScreen() != null ;
    }

    public ComponentModel getAncestorModel() {
        return ancestorModel;
    }

    public Component getRootComponent() {
        return target.getRoot();
    }

    @Override
    public void componentPropertyChange(Component component, ComponentProperty property, Object value) {
        // A writable tag is used only for XmlTagOwner components on a screen that does not extend
        // another. Otherwise the tag is null, and commitToTag falls back to committing the whole
        // screen when the screen extends another.
        XmlTag tag = component instanceof XmlTagOwner && screen != null && !screen.isExtends() ?
                ((XmlTagOwner) component).getWritableTag() : null;

        // Id edits do not go through property.setValue. The hierarchy assigns the id and the
        // display name instead, and an empty value restores the component's simple name as the
        // display name and clears the id. An IllegalArgumentException from the hierarchy aborts
        // quietly, so nothing is committed to the tag.
        if (ComponentPropertyHelper.isComponentId(property)) {
            try {
                ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);
                if (StringUtils.isEmpty((String) value)) {
                    String defaultName = ComponentModelMapper.getComponentSimpleName(component);
                    hierarchy.setComponentName(component, defaultName);
                    hierarchy.setComponentId(component, null, false);
                } else {
                    hierarchy.setComponentId(component, (String) value, false);
                    hierarchy.setComponentName(component, (String) value);
                }
                hierarchy.componentChanged(component);
                commitToTag(property, value, tag);
                infoPanel.updateSelectedNode(hierarchy);
            } catch (IllegalArgumentException e) {
                return;
            }
        } else {
            try {
                // Components that do not support ids only have their tree display name changed
                // here. The value is still written through property.setValue below.
                if (component instanceof IdNotSupported && property.isId()) {
                    ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);
                    if (StringUtils.isEmpty((String) value)) {
                        String defaultName = ComponentModelMapper.getComponentSimpleName(component);
                        hierarchy.setComponentName(component, defaultName);
                    } else {
                        hierarchy.setComponentName(component, (String) value);
                    }
                    hierarchy.componentChanged(component);
                }

                // The old value is read before setting because postPropertyChange needs it;
                // updateActionId, for example, uses it as the previous action id.
                Object oldValue = property.getValue(component);
                property.setValue(component, value);
                postPropertyChange(component, property, value, oldValue);
                commitToTag(property, value, tag);
            } catch (NumberFormatException e) {
                String msg = "Unable to set property '" + property + "'";
                String value1 = "Invalid number '" + value + "'";
                CubaNotificationsManager.showNotification(msg, value1, NotificationType.INFORMATION, getProject());
                log.info(msg, e);
                throw new SilentException(value1, false);
            } catch (Exception e) {
                // The message is chosen in priority order: a wrapped NumberFormatException on a
                // split position, an IllegalArgumentException's own message, a SilentException
                // message (direct or as the cause), then the target of an
                // InvocationTargetException or the exception's toString.
                String message;
                Throwable cause = e.getCause();
                if (cause instanceof NumberFormatException && property instanceof SplitPositionComponentProperty) {
                    message = "Invalid split position value: " + value;
                } else if (e instanceof IllegalArgumentException) {
                    message = e.getMessage();
                } else if (e instanceof SilentException) {
                    message = e.getMessage();
                } else if (cause instanceof SilentException) {
                    message = cause.getMessage();
                } else {
                    message = e instanceof InvocationTargetException ?
                            ((InvocationTargetException) e).getTargetException().toString() : e.toString();
                }
                String errMsg = "Unable to set property '" + property + "'";
                CubaNotificationsManager.showNotification(errMsg, message, NotificationType.INFORMATION, getProject());
                log.info(errMsg, e);
                throw new SilentException(message, false);
            }
        }
    }

    /**
     * With a tag the property writes itself into that tag. Without one, only a screen that extends
     * another is committed as a whole through the designer. In every case the designer's activate
     * state is cleared afterwards when a designer exists.
     */
    public void commitToTag(ComponentProperty property, Object value, XmlTag writableTag) {
        if (writableTag != null) {
            property.commitToTag(writableTag, value);
        } else if (screen != null && designer != null && screen.isExtends()) {
            designer.commit(screen);
        }

        if (designer != null) {
            designer.clearActivateState();
        }
    }

    /**
     * Applies the side effects of a property value that has already been set. It does nothing
     * unless both a designer and a screen are bound.
     */
    public void postPropertyChange(Component component, ComponentProperty property, Object value, Object oldValue) {
        if (designer == null || screen == null) {
            return;
        }

        ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);

        // Changing the data source of a Table or DataGrid drops the existing TableColumns child
        // and adds a fresh one built from the new data source. Each new column then gets its id as
        // its tree name before the table redraws its columns.
        if ((component instanceof Table && (property == TABLE_DATASOURCE || property == DATA_CONTAINER))
                || (component instanceof DataGrid && (property == DATASOURCE || property == DATA_CONTAINER))) {
            //if new datasource added recreate table columns
            DesignerComponentProcessor dp = hierarchy.getComponentProcessor();
            if (dp != null) {
                AbstractTable table = (AbstractTable) component;
                TableColumns tc = table.getTableColumnsComponent();
                if (tc != null) {
                    dp.remove(tc, table, true);
                }
                dp.add(getTableColumns(component, property), table);
                for (TableColumn column : table.getAllColumns()) {
                    hierarchy.setComponentNameAsId(column);
                }
                table.updateColumns();
            }
        } else if (component instanceof FieldGroup && property == DATASOURCE) {
            // if new datasource added to FieldGroup, pre-populate FieldGroupFields with datasource properties
            Set<String> dsProperties = this.getDsProperties(property, component, false);
            // Builds a single column 350px wide holding one field per data source property. The
            // column is left out when there are no properties, so the resulting FieldsValue is
            // empty. The value is applied only through the editor row for FIELD_GROUP_FIELDS; if
            // that row is not registered, nothing changes.
            FieldsValue value1 = new FieldsValue();
            FieldGroupColumn column = new FieldGroupColumn();
            column.setPropertyValue("width", "350px");
            for (String dsProperty : dsProperties) {
                FieldGroupField field = new FieldGroupField();
                field.setPropertyValue("property", dsProperty);
                column.getChildren().add(field);
            }

            SdPropertyItem sdPropertyItem = propertyToItemMap.get(GuiComponentProperties.FIELD_GROUP_FIELDS);
            if (sdPropertyItem != null) {
                if (!column.getChildren().isEmpty()) {
                    value1.getChildren().add(column);
                }
                sdPropertyItem.setValue(value1);
            }
        } else if (component instanceof Form && property == DATA_CONTAINER) {
            applyFormProperties(hierarchy, (Form) component);
        }

        // Only a warning is shown when the data source and the options data source are the same;
        // the value is kept.
        if (property instanceof DatasourceComponentProperty || property instanceof DataContainerProperty) {
            if (component instanceof DataAware && component instanceof HasOptionsDatasource) {
                //check if dataSource and optionsDatasource are the same
                String datasource = ((DataAware) component).getDataId();
                String optionsDataSource = ((HasOptionsDatasource) component).getOptionsData();
                if (StringUtils.isNotBlank(datasource) && datasource.equals(optionsDataSource)) {
                    String componentId = hierarchy.getComponentId(component);
                    CubaNotificationsManager.showNotification("WARNING", "datasource and optionsDatasource are the same for the component '" + componentId + "'");
                }
            }
        }

        if (property == ACTION_ID && component instanceof Action) {
            // oldValue is the action id from before the change, since the new one was already set
            // on the action.
            updateActionId((Action) component, oldValue);

            //if actionId was changed, we need to update PickerField
            PickerField pickerField = ModelHelper.findParentComponent(component, PickerField.class);
            if (pickerField != null) {
                pickerField.updateActions();
            }
        }

        // update table columns if you updated some properties
        if (component instanceof TableColumn && (property == TABLE_COLUMN_COLUMN_ID ||
                property == TABLE_COLUMN_PROPERTY ||
                property == TABLE_COLUMN_WIDTH ||
                property == VISIBLE ||
                property == COLLAPSED ||
                property == CAPTION ||
                property == TABLE_COLUMN_ALIGN ||
                property == TABLE_COLUMN_LINK)) {

            AbstractTable table = ModelHelper.findParentComponent(component, AbstractTable.class);
            if (table != null) {
                table.updateColumns();
            }
        }

        if (property == EXPANDED && component instanceof Identifiable) {
            postExpandedChanged(component, value);
        }

        // Changing a grid span rebuilds the parent grid with the new spans.
        if (property == GRID_COLSPAN || property == GRID_ROWSPAN) {
            if (designer == null) return;
            gridSpanPropertyChanged(component, hierarchy);
        }
    }

    /**
     * Re-lays out an EditableGridLayout parent after a span change; it does nothing if the parent
     * is another kind of container. Each real child is recorded once with six values: its top-left
     * cell, its new colspan/rowspan, and its current area size to fall back on. For example, a
     * child whose area covers columns 1 to 2 has a fallback colspan of 2 - 1 + 1 = 2. The tree
     * selection is restored in every outcome.
     */
    private void gridSpanPropertyChanged(Component component, ComponentHierarchy hierarchy) {
        EditableGridLayout parent = component.getParent() instanceof EditableGridLayout ? ((EditableGridLayout) component.getParent()) : null;
        if (parent == null) return;
        // an elements of parent GridLayout must be unique
        Map<Component, int[]> parentComponents = new LinkedHashMap<>();

        // x walks columns and y walks rows. A spanning child is found in several cells, so it is
        // recorded only at the cell equal to its area's top-left corner. Placeholders are skipped
        // because they are recreated below.
        for (int x = 0; x < parent.getColumns(); x++) {
            for (int y = 0; y < parent.getRows(); y++) {
                Component child = parent.getComponent(x, y);
                if (child != null && !(child instanceof LayoutPlaceHolder)) {
                    GridLayout.Area area = parent.getComponentArea(child);
                    int coordX1 = area.getColumn1();
                    int coordY1 = area.getRow1();
                    if (x == coordX1 && y == coordY1) {
                        int colSpan = parent.getComponentColSpan(child);
                        int rowSpan = parent.getComponentRowSpan(child);
                        int errorColSpan = area.getColumn2() - area.getColumn1() + 1;
                        int errorRowSpan = area.getRow2() - area.getRow1() + 1;
                        parentComponents.put(child, new int[]{coordX1, coordY1, colSpan, rowSpan, errorColSpan, errorRowSpan});
                    }
                }
            }
        }
        try {
            parent.removeAllComponents();
            // Empty cells get placeholders before the children are re-added, and compress runs
            // after all of them are placed.
            parent.fillEmptyCellsWithPlaceHolders();
            for (Map.Entry<Component, int[]> entry : parentComponents.entrySet()) {
                int[] coords = entry.getValue();
                parent.addComponentWithSpan(entry.getKey(), coords[0], coords[1], coords[2], coords[3]);
            }
            parent.compress();
        } catch (GridLayout.OutOfBoundsException e) {
            parent.removeAllComponents();
            parent.fillEmptyCellsWithPlaceHolders();
            for (Map.Entry<Component, int[]> entry : parentComponents.entrySet()) {
                int[] coords = entry.getValue();
                parent.addComponentWithSpan(entry.getKey(), coords[0], coords[1], coords[4], coords[5]);
            }

            GuiComponent uiComponent = (GuiComponent) e.getArea().getComponent();
            String id = uiComponent.getComponentId();
            // The component is named by its id, else by its tag's local name, else by its short
            // class name.
            String errorItem = !Strings.isNullOrEmpty(id) ? id : uiComponent.getTag() != null ? uiComponent.getTag().getLocalName() : NamingUtil.getShortClassName(uiComponent.getClassQualifiedName());
            String message = "Component " + errorItem + " exceeds the bounds of the " + NamingUtil.getShortClassName(((HasClassName) parent).getClassQualifiedName());
            throw new SilentException(message);
        } finally {
            hierarchy.selectValue(component);
        }
    }

    /**
     * Acts only when the parent implements Container.Expanding. Setting expanded to true makes the
     * parent expand this component by id. If the component has no id yet, an input dialog asks for
     * one, validated against the screen descriptor, and sets it first. Setting it to anything else
     * clears the parent's expand value.
     */
    private void postExpandedChanged(Component component, Object value) {
        if (designer == null || screen == null)
            return;

        HasComponents parentContainer = ModelHelper.getParent(component);
        if (!(parentContainer instanceof Container.Expanding)) return;

        if (Boolean.TRUE.equals(value)) {
            String id = ((Identifiable) component).getComponentId();
            if (StringUtil.isEmpty(id)) {
                XmlFile descriptor = screen.getDescriptor();
                if (descriptor == null)
                    throw new IllegalStateException("Screen descriptor is null. " + screen.getId());
                String error = SdResourceBundle.message("ObjectInspector.emptyId");
                String title = "Enter Component Id for " + ComponentModelMapperUi.getComponentSimpleName(component);
                String newId = Messages.showInputDialog(project, error, title, null, null, new HandlersUtil.IdValidator(descriptor));
                designer.setComponentProperty(component, ComponentProperties.ID, newId);
                id = newId;
            }
            designer.setComponentProperty(parentContainer, GuiComponentProperties.EXPAND, id);
        } else {
            designer.setComponentProperty(parentContainer, GuiComponentProperties.EXPAND, null);
        }
    }

    /**
     * Runs after a Form's data container changes. First it removes attribute-bound rows that have
     * no data container and records the properties of the rows that still have one. Then it builds
     * a template form from the matching data source's view and inserts only the fields whose
     * properties are not already present. Only column 0 of each form row is examined.
     */
    private void applyFormProperties(ComponentHierarchy hierarchy, Form form) {
        String dataContainer = (String) DATA_CONTAINER.getValue(form);
        DesignerComponentProcessor dp = hierarchy.componentProcessor;

        if (dp == null || designer == null) return;

        RootWindow rootWindow = RootWindow.getInstance(form);
        Collection<AbstractDataDatasource> dsComponents = rootWindow.getAllDataDatasources();
        // The data source is the one whose component id equals the form's data container name. An
        // empty name, an unknown id, a missing entity or a missing view all give a null view, so
        // the method stops right after the removal step.
        AbstractDataDatasource datasource = StringUtil.isEmpty(dataContainer) ? null :
                StreamEx.of(dsComponents).findFirst(ds -> dataContainer.equals(ds.getComponentId())).orElse(null);

        Entity entity = datasource == null ? null : datasource.getEntityObj(project);
        View view = datasource == null || entity == null ? null : datasource.getView(entity);

        List<Component> attrComponentsToRemove = new ArrayList<>();

        Set<String> withDsProperties = new HashSet<>();

        for (int i = 0; i < form.getRows(); i++) {
            Component component = form.getComponent(0, i);
            if (component instanceof AttributeDataAware) {
                if (StringUtil.isEmpty(((AttributeDataAware) component).getDataContainer())) {
                    attrComponentsToRemove.add(component);
                } else {
                    withDsProperties.add(((AttributeDataAware) component).getProperty());
                }
            }
        }
        dp.remove(attrComponentsToRemove, form, true);
        attrComponentsToRemove.forEach(hierarchy::deleteComponentId);

        if (view == null) {
            return;
        }
        Form templateForm = FormInitEditor.createFormFromTemplate(project, view, dataContainer, "250px", "form", false);
        if (templateForm == null) return;

        Component lastComponent = null;


        for (int i = 0; i < templateForm.getRows(); i++) {
            Component component = templateForm.getComponent(0, i);
            if (component instanceof AttributeDataAware && !withDsProperties.contains(((AttributeDataAware) component).getProperty())) {
                hierarchy.setComponentId(component, ((AttributeDataAware) component).getComponentId(), true);
                hierarchy.getDropHandler().insertLazy(form, 0, component);
                ModelHelper.setCaptionLocalized((AbstractComponent) component);
                lastComponent = component;
            }
        }
        // Tree expansion to the last inserted field is queued with invokeLater, so it runs in a
        // later event-loop pass than the inserts.
        if (lastComponent != null) {
            final Component expandTarget = lastComponent;
            ApplicationManager.getApplication().invokeLater(() -> hierarchy.expandItemsUp(expandTarget));
        }
    }

    /**
     * Updates the action references of the action owners after the id of the action has changed
     *
     * @param action action whose id has changed
     * @param value  previous action id
     */
    public void updateActionId(@NotNull Action action, Object value) {
        // value is the action id from before the change. A non-String value, null included, is
        // ignored.
        if (!(value instanceof String))
            return;

        GuiComponent.ActionsHolder actionsHolder = action.getActionsHolder();

        if (actionsHolder == null)
            return;

        updateActionId(actionsHolder, action, (String) value);
    }

    /**
     * Rewrites action references across the screen. Despite the parameter name, newActionId
     * receives the previous id, and action.getActionId() already returns the current one. With
     * holder "t" and an action changed from "x" to "y", fullActionId is "t.x" and oldFullActionId
     * is "t.y", so every owner referencing "t.x" is set to "t.y". If the current id is empty, the
     * references are set to null.
     */
    public void updateActionId(@NotNull GuiComponent.ActionsHolder actionsHolder,
                               @NotNull Action action, String newActionId) {
        if (designer == null) return;

        String holderId = actionsHolder.getComponentId();
        if (StringUtil.isEmpty(holderId))
            return;

        String oldActionId = action.getActionId();
        // Stops when the two ids are equal or when the previous id is empty.
        if (!Objects.equals(oldActionId, newActionId)) {
            if (StringUtil.isEmpty(newActionId)) {
                return;
            }
        } else {
            return;
        }

        String fullActionId = holderId + "." + newActionId;
        String oldFullActionId = StringUtil.isEmpty(oldActionId) ? null : holderId + "." + oldActionId;


        // Visits every component under the root window layout. The callback returns true so the
        // walk covers the whole tree.
        ModelHelper.acceptChildrenRecursively(RootWindow.getInstance(action).getLayout(), component -> {
            if ((component instanceof GuiComponent.ActionOwner) &&
                    Objects.equals(fullActionId, ((GuiComponent.ActionOwner) component).getAction())) {
                designer.setComponentProperty(component, ACTION, oldFullActionId);
            }

            return true;
        });
    }

    @NotNull
    public TableColumns getTableColumns(Component component, ComponentProperty property) {
        Set<String> dsProperties = this.getDsProperties(property, component, true);

        TableColumns columns = new TableColumns();
        for (String dsProperty : dsProperties) {
            TableColumn column = new TableColumn();
            if (component instanceof DataGrid) {
                column.setProperty(dsProperty);
                column.setEditable(true);
            }
            column.setColumnId(dsProperty);
            columns.addComponent(column);
        }

        return columns;
    }

    /**
     * Finds the data source whose component id equals the property's current value on the
     * component and returns its property names in insertion order. No match gives an empty set, or
     * the two default entries when addDefaults is set. A key-value data source contributes its
     * declared property names. Otherwise the entity comes from the data source itself or, failing
     * that, from a class or embedded attribute of the parent data source's entity named by this
     * data source's property.
     */
    private Set<String> getDsProperties(ComponentProperty property, Component component, boolean addDefaults) {
        RootWindow rootWindow = RootWindow.getInstance(component);
        Collection<AbstractDataDatasource> dsComponents = rootWindow.getAllDataDatasources();
        AbstractDataDatasource datasource = null;
        String name = (String) property.getValue(component);
        for (AbstractDataDatasource dsComponent : dsComponents) {
            if (Objects.equals(dsComponent.getComponentId(), name)) {
                datasource = dsComponent;
                break;
            }
        }

        Set<String> properties = new LinkedHashSet<>();
        if (datasource == null) {
            // default placeholder properties when no datasource is found
            if (addDefaults) {
                properties.add("a");
                properties.add("b");
            }
            return properties;
        }

        if (datasource instanceof NoGuiComponent.KeyValueDatasource) {
            Collection<DatasourceProperty> dsProperties = ((NoGuiComponent.KeyValueDatasource) datasource).getProperties();
            for (DatasourceProperty dsProperty : dsProperties) {
                properties.add(dsProperty.getName());
            }
            return properties;
        } else {
            Entity entity = datasource.getEntityObj(project);

            HasComponents parent = datasource.getParent();
            if (entity == null && parent instanceof AbstractDataDatasource && ((AbstractDataDatasource) parent).getEntity() != null) {
                String ddsProperty = datasource.getProperty();
                if (!Strings.isNullOrEmpty(ddsProperty)) {
                    Entity parentDsEntity = ((AbstractDataDatasource) parent).getEntityObj(project);
                    if (parentDsEntity != null) {
                        EntityAttribute attr = parentDsEntity.getAttribute(ddsProperty);
                        if (attr != null && (attr.isClass() || attr.isEmbedded())) {
                            entity = (Entity) attr.getType();
                        }
                    }
                }
            }
            if (entity != null) {
                View view = datasource.getView(entity);
                // Without a view, all suitable attributes are listed. With a view, the view's
                // properties come first, then the entity's meta properties.
                if (view == null) {
                    List<? extends EntityAttribute> allAttributes = entity.getAllAttributes();
                    for (EntityAttribute attribute : allAttributes) {
                        if (isSuitableAttr(attribute)) {
                            properties.add(attribute.getName());
                        }
                    }
                } else {
                    completeViewProperties(properties, entity, view);

                    List<? extends EntityAttribute> metaAttributes = entity.getAttributes();
                    for (EntityAttribute attribute : metaAttributes) {
                        if (attribute.isMetaProperty()) {
                            properties.add(attribute.getName());
                        }
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Adds the view's root properties in view order. Single-valued, non-embedded attributes are
     * added by name. Attributes that reach the else branch are embedded, since collections are
     * rejected by isAllowPutToDataAware; they are expanded one level into "parent.child" names for
     * sub-attributes that are single-valued, not embedded and not system-level. For example, root
     * property "p" with sub-property "q" gives "p.q".
     */
    private void completeViewProperties(Set<String> properties, Entity entity, View view) {
        ReadOnlyView readView = new ReadOnlyView(project, view);
        List<ReadOnlyProperty> rootProperties = readView.getOrderedRootProperties();

        for (ReadOnlyProperty property : rootProperties) {
            EntityAttribute attribute = entity.getAttributeEx(property.getName());
            if (!isAllowPutToDataAware(attribute)) {
                continue;
            }

            if (!attribute.isEmbedded() && (attribute.getCardinality() == null || !attribute.getCardinality().isMany())) {
                properties.add(property.getName());
            } else {
                if (property.getEntity() != null) {
                    Set<ReadOnlyProperty> subProperties = property.getSubProperties();

                    ReadOnlyEntity subPropEntity = property.getEntity();

                    for (ReadOnlyProperty subProperty : subProperties) {

                        ReadOnlyAttribute subAttribute = subPropEntity.getAttribute(subProperty.getName());
                        if (subAttribute == null)
                            continue;

                        EntityAttribute subEntityAttribute = subAttribute.getEditableObject();

                        if (subEntityAttribute != null && !subEntityAttribute.isEmbedded() && (subEntityAttribute.getCardinality() == null || !subEntityAttribute.getCardinality().isMany())
                                && !subEntityAttribute.isSystemLevel()) {
                            properties.add(property.getName() + "." + subProperty.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects null, system-level, unknown-type, byte-array and to-many attributes. A system
     * attribute passes only if it is the id and its type is String or an entity.
     */
    private boolean isAllowPutToDataAware(@Nullable EntityAttribute attribute) {
        if (attribute == null) return false;
        if (attribute.isSystemLevel() || attribute.isUnknownType()
                || attribute.getType() == Datatypes.BasicDatatype.ByteArray
                || (attribute.getCardinality() != null && attribute.getCardinality().isMany())) //skip collections only processing to many-to-one
            return false;
        if (attribute.isSystem()) {
            return attribute.isId() && (attribute.getType() == Datatypes.BasicDatatype.String || attribute.getType() instanceof Entity);
        }
        return true;
    }

    /**
     * Rejects null, system and system-level attributes. Class-typed attributes are rejected only
     * when their cardinality is to-many; non-class attributes pass whatever their cardinality.
     */
    private boolean isSuitableAttr(@Nullable EntityAttribute attribute) {
        if (attribute == null || attribute.isSystem() || attribute.isSystemLevel())
            return false;

        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        return !attribute.isClass() || cardinality == null || !cardinality.isMany();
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

    @Override
    public void activate(@NotNull ScreenLayoutDesigner designer) {
        this.designer = designer;
        screen = designer.getScreen();
        codeNavigator = designer.getCodeNavigator();

        // Removing before adding keeps the listeners from being registered twice when the same
        // designer or hierarchy is activated again.
        designer.removeListener(this);
        designer.addListener(this);

        ComponentHierarchy componentHierarchy = ComponentHierarchyManager.getInstance(designer.getProject()).getDesignerComponentNN();

        componentHierarchy.removeTreeSelectionListener(componentHierarchyChangeListener);
        componentHierarchy.addTreeSelectionListener(componentHierarchyChangeListener);

        propertiesEditor.activate(designer);
        handlersPanel.activate(designer);

        // ancestorModel and target are taken from the designer's fields, and the layout editor's
        // root is then set through UiWrapper.run on the designer's app.
        this.ancestorModel = designer.ancestorModel;

        this.target = designer.root;
        UiWrapper.run(designer.getApp(),
                () -> designer.getLayoutEditor().setRoot(target));
    }

    /**
     * Stops an in-progress cell edit in the properties table, but only while the Properties tab is
     * the visible one.
     */
    public void stopPropertiesCellEditingIfNeeded() {
        if (propertiesEditor == null)
            return;

        if (propertiesEditor != tabbedPane.getSelectedComponent())
            return;

        TableCellEditor editor = propertiesEditor.getPropertiesTable().getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }
}
