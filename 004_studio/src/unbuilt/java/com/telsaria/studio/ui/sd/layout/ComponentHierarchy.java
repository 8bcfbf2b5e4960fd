/*
 * Keeps a Vaadin tree in step with the live component tree of a screen layout being edited, and
 * turns tree gestures into edits of that layout. Container attach and detach events and grid row
 * events add, remove and reorder tree items. updateSubtree walks a subtree to register or
 * unregister those listeners and to create or drop items. Two inverse maps tie each identifiable
 * component to its unique id. Context-menu actions and client variables copy, cut, paste, delete
 * or convert the selected component, and most edits then select the result. The doNotRepaint flag
 * is set by selection paths and read and cleared by paintContent.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.util.ComponentRules;
import com.telsaria.studio.ui.screennavigator.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.LinkButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupField;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.sd.layout.model.ButtonModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.CssLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupTableModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.HBoxModel;
import com.telsaria.studio.ui.sd.layout.model.LinkButtonModel;
import com.telsaria.studio.ui.sd.layout.model.LookupFieldModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SearchPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.SplitPanelModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.vaadin.data.Item;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.Action;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.AbstractSelect.TargetItemIs;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HasComponents.ComponentAttachDetachNotifier;
import com.vaadin.ui.HasComponents.ComponentAttachEvent;
import com.vaadin.ui.HasComponents.ComponentDetachEvent;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Tree.TargetInSubtree;
import com.vaadin.ui.Tree.TreeDragMode;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tree's item ids are the layout components themselves, so every lookup, parent link and
 * selection uses component references rather than keys.
 */
public class ComponentHierarchy extends Tree
        implements ScreenLayoutDesigner.VisibilityChangeListener, GridLayout.RowsListener,
        HasComponents.ComponentAttachListener, HasComponents.ComponentDetachListener {

    private static final long serialVersionUID = 1L;

    /**
     * Used only to log the warnings raised when a converted component cannot receive a copied
     * property.
     */
    private Logger log = LoggerFactory.getLogger(ComponentHierarchy.class);

    /**
     * Part of the icon URL that getComponentIcon builds for GenericAddon components.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";

    /**
     * handleAction matches on these shared instances, so getActions must offer exactly these
     * objects rather than new Action objects with the same caption.
     */
    static final Action ACTION_DELETE = new Action("Remove");
    static final Action ACTION_COPY = new Action("Copy");
    static final Action ACTION_CUT = new Action("Cut");
    static final Action ACTION_PASTE = new Action("Paste");

    /**
     * Each entry names a target model class for convertComponentTo, and getActions offers an entry
     * only where its isValid accepts the component and screen. Guava's ImmutableSet keeps
     * insertion order, so the menu lists conversions in the order written here.
     */
    final Set<ConvertComponentAction> CONVERT_COMPONENT_ACTIONS = new ImmutableSet.Builder()
            .add(new ConvertComponentAction("GroupTable", GroupTableModel.class, Table.class))
            .add(new ConvertComponentAction("Table", TableModel.class, GroupTable.class))
            .add(new ConvertComponentAction("TreeTable", TreeTableModel.class, Table.class, GroupTable.class))
            .add(new ConvertComponentAction("LinkButton", LinkButtonModel.class, Button.class))
            .add(new ConvertComponentAction("Button", ButtonModel.class, LinkButton.class))
            .add(new ConvertComponentAction("HBox", HBoxModel.class, VBox.class, HorizontalGroupBox.class))
            .add(new ConvertComponentAction("VBox", VBoxModel.class, HBox.class, GroupBox.class, CssLayout.class))
            .add(new ConvertComponentAction("LookupPikerField", LookupPickerFieldModel.class, PickerField.class, LookupField.class))
            .add(new ConvertComponentAction("PikerField", PickerFieldModel.class, LookupPickerField.class, SearchPickerField.class))
            .add(new ConvertComponentAction("SearchPikerField", SearchPickerFieldModel.class, PickerField.class, LookupPickerField.class))
            .add(new ConvertComponentAction("LookupField", LookupFieldModel.class, LookupPickerField.class))
            .add(new ConvertComponentAction("GroupBox", GroupBoxModel.class, HorizontalGroupBox.class, VBox.class))
            .add(new ConvertComponentAction("HorizontalGroupBox", GroupBoxModel.class, GroupBox.class, HBox.class))
            .add(new ConvertComponentAction("VerticalSplitPanel", SplitPanelModel.class, HorizontalSplitPanel.class))
            .add(new ConvertComponentAction("HorizontalSplitPanel", SplitPanelModel.class, VerticalSplitPanel.class))
            .add(new ConvertComponentAction("CssLayout", CssLayoutModel.class, VBox.class, HBox.class, FlowBox.class))
            .build();

    /**
     * Applied in the constructor and gives the client a CSS hook for the tree.
     */
    public final String STYLE_NAME = "v-component-hierarchy";

    /**
     * changeVariables tests only whether these keys are present, then applies the command to the
     * current selection after the client's selection change has been applied.
     */
    public static final String VAR_DELETE = "del";
    public static final String VAR_COPY = "copy";
    public static final String VAR_PASTE = "paste";
    public static final String VAR_CUT = "cut";

    /**
     * Item property ids of the tree's container: the component id string and the icon resource.
     */
    public final Object PROPERTY_ID = "id";
    public final Object PROPERTY_CAPTION = "caption";
    public final Object PROPERTY_ICON = "icon";

    //components carrying this data are skipped on attach and detach
    public static final Object IGNORE_CHANGE = new Object();

    /**
     * Built with both the tree and the designer, and installed by setDropHandler so dragged nodes
     * can be dropped back into the layout.
     */
    private ComponentHierarchyDropHandler dropHandler;

    /**
     * Top of the designed layout: postInit walks from it, and the drop criteria compare targets
     * against it.
     */
    RootComponent target;

    /**
     * Source of component-select and component-delete events that this tree mirrors.
     */
    LayoutEditor editor;

    /**
     * Gives access to the app for messages and to the ancestor model that inheritance refreshes
     * use.
     */
    EditorTools tools;

    InheritanceManager inheritanceManager;

    private ScreenLayoutDesigner designer;

    private List<CustomComponent> customComponents;

    private HashMap<Component, String> idMap = new HashMap<>();
    /**
     * Inverse of idMap. setComponentId and deleteComponentId change both together, so each id maps
     * to one component and back; uniqueness checks use idMap.containsValue, which scans every
     * entry.
     */
    private HashMap<String, Component> componentMap = new HashMap<>();

    /**
     * Order matters: the HierarchicalContainer must be installed before the properties are added,
     * because setContainerDataSource replaces any earlier container together with its properties.
     */
    ComponentHierarchy(RootComponent target,
                       LayoutEditor editor,
                       EditorTools tools,
                       ScreenLayoutDesigner designer,
                       InheritanceManager inheritanceManager,
                       List<CustomComponent> customComponents) {
        this.target = target;
        this.editor = editor;
        this.tools = tools;
        this.designer = designer;
        this.customComponents = customComponents;
        // Registers for visibility changes so visibilityChanged can reselect the layout root when
        // the designer becomes active.
        this.designer.addListener(this);
        this.inheritanceManager = inheritanceManager;
        this.dropHandler = new ComponentHierarchyDropHandler(this, designer);

        setStyleName(STYLE_NAME);

        // Immediate mode sends each selection change to the server at once, which the editor sync
        // and changeVariables rely on.
        setImmediate(true);
        // Node dragging lets a single item be dragged onto other items; the drop handler decides
        // what a drop does.
        setDragMode(TreeDragMode.NODE);
        // With null selection disallowed, the client cannot clear the selection; the delete paths
        // always pick a new item to select.
        setNullSelectionAllowed(false);

        // Code elsewhere casts getContainerDataSource() to HierarchicalContainer for
        // moveAfterSibling and getChildren, which holds only because of this call.
        setContainerDataSource(new HierarchicalContainer());

        // Defaults to an empty string until an id is written for the item.
        addContainerProperty(PROPERTY_ID, String.class, "");

        // In explicit mode captions come only from setItemCaption, so every place that adds an
        // item must also set its caption.
        setItemCaptionMode(ItemCaptionMode.EXPLICIT);

        addContainerProperty(PROPERTY_ICON, Resource.class, null);
        setItemIconPropertyId(PROPERTY_ICON);

        // Builds space-separated CSS class names for each item. Example: a component styled
        // modified, last among its siblings, neither a container nor HasComponents, with children
        // disallowed, gets "modified lastcomp childless". An item with no matching class gets null
        // rather than an empty string.
        setItemStyleGenerator(new ItemStyleGenerator() {
            @Override
            public String getStyle(Tree tree, Object o) {
                Component component = (Component) o;

                if (component instanceof RootComponent) {
                    return "root";
                }

                StringBuilder sb = new StringBuilder();

                if (ComponentHelper.containsStyleName(component, "inherited")) {
                    sb.append("inherited");
                } else if (ComponentHelper.containsStyleName(component, "modified")) {
                    sb.append("modified");
                }

                // Siblings are read from the real layout parent, not from the tree.
                List<Component> components = getComponents(component.getParent());
                boolean lastComponent = true;

                // The item counts as last when every later sibling is an InternalPart, because
                // internal parts never get their own items.
                int index = components.indexOf(component);
                for (int i = index + 1; i < components.size(); i++) {
                    if (!(components.get(i) instanceof InternalPart)) {
                        lastComponent = false;
                        break;
                    }
                }

                if (lastComponent) {
                    addSpace(sb);

                    if (component instanceof ComponentContainer && !(component instanceof BlackBox)) {
                        sb.append("lastcont");
                    } else {
                        sb.append("lastcomp");
                    }
                }

                // Marks a container item that has no tree children yet; both a null and an empty
                // child collection count as empty.
                if (component instanceof HasComponents && !(component instanceof BlackBox)) {
                    Collection children = getChildren(o);
                    if (children == null || children.size() == 0) {
                        addSpace(sb);
                        sb.append("customcont");
                    }
                }

                // Leaves, BlackBox items and Vaadin CustomComponent items get children disallowed
                // in updateSubtree and in the attach listener, so they are styled childless.
                if (!areChildrenAllowed(o)) {
                    addSpace(sb);
                    sb.append("childless");
                }

                return sb.length() == 0 ? null : sb.toString();
            }

            protected void addSpace(StringBuilder sb) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
            }

            // Inside a GridLayout the tree's children are GridRow items, so the rows stand in for
            // the siblings.
            private List<Component> getComponents(HasComponents parent) {
                if (!(parent instanceof GridLayout)) {
                    return Lists.newArrayList(parent.iterator());
                } else {
                    GridLayout gridLayout = (GridLayout) parent;
                    List<Component> components = new ArrayList<>();
                    components.addAll(gridLayout.getGridRows());
                    return components;
                }
            }
        });

        setDropHandler(dropHandler);

        // Menu handler: getActions decides what is offered for an item, and handleAction carries
        // out the chosen action.
        addActionHandler(new Action.Handler() {
            @Override
            public void handleAction(Action action, Object sender, Object item) {
                Component component = (Component) item;
                if (action.equals(ACTION_DELETE)) {
                    deleteComponent(component);
                } else if (action.equals(ACTION_COPY)) {
                    copyComponentToClipboard(component);
                } else if (action.equals(ACTION_PASTE)) {
                    pasteComponentFromClipboard(component);
                } else if (action.equals(ACTION_CUT)) {
                    // Copy must run before delete, because copying serializes the model of a
                    // component that delete then detaches from the layout.
                    copyComponentToClipboard(component);
                    deleteComponent(component);
                } else if (CONVERT_COMPONENT_ACTIONS.contains(action)) {
                    ConvertComponentAction convertAction = (ConvertComponentAction) action;
                    convertComponentTo(component, convertAction.getCastToModelClass());
                }
            }

            @Override
            public Action[] getActions(Object sender, Object item) {
                List<Action> actionsList = new ArrayList<>();

                if (sender != null && sender instanceof Component) {
                    Component sourceComponent = (Component) sender;
                    boolean isRoot = sender instanceof RootComponent || sourceComponent.getParent() instanceof RootComponent;
                    boolean isChild = sourceComponent.getParent() instanceof Panel;
                    boolean isGridRow = sender instanceof GridRow;
                    boolean isInitialLayout = sender instanceof InitialLayout;
                    if (!isRoot && !isChild && !isGridRow && !isInitialLayout) {
                        actionsList.add(ACTION_COPY);
                        if (!isComponentParent(sourceComponent)) {
                            actionsList.add(ACTION_CUT);
                            actionsList.add(ACTION_DELETE);
                        }
                    }

                    if (isAllowCopy() && !(sender instanceof GridLayout)) {
                        actionsList.add(ACTION_PASTE);
                    }

                    Screen screen = designer.getScreen();
                    List<Action> actions = CONVERT_COMPONENT_ACTIONS.stream()
                            .filter(action -> !isComponentParent(sourceComponent) && action.isValid(sourceComponent, screen))
                            .collect(Collectors.toList());
                    actionsList.addAll(actions);
                }
                return actionsList.toArray(new Action[actionsList.size()]);
            }
        });

        editor.addListener(new LayoutEditor.ComponentSelectListener() {
            @Override
            public void componentSelect(Component component) {
                // The identity check skips a round trip when the editor reselects the item that is
                // already selected.
                if (ComponentHierarchy.this.getValue() != component) {
                    setValueDoNotRepaint(component);
                }
            }
        });
        // Deletes started in the editor go through deleteComponent, so they meet the same guards
        // as deletes started in the tree.
        editor.addListener(new LayoutEditor.ComponentDeleteListener() {
            @Override
            public void componentDelete(Component component) {
                deleteComponent(component);
            }
        });
    }

    /**
     * Replaces a component with one built from its model cast to modelClass. It records the
     * component's index in an ordered parent and the parent's expand id, deletes the old
     * component, creates the new one, carries over the id, table settings and options datasource,
     * and re-adds it at the same index. If the new id equals the old expand id, the expand setting
     * is restored.
     */
    final void convertComponentTo(Component component, Class<? extends ComponentModel> modelClass) {
        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();

        ComponentModel model = componentModelMapper.getModel(component);
        // A component with no model has nothing to convert from, so the call does nothing.
        if (model == null) {
            return;
        }

        ComponentModel castToModel;
        // Swaps that share a model class, such as a GroupBox to a HorizontalGroupBox, reuse the
        // model as it is; the component class then comes from getCastToComponentClass.
        if (model.getClass() == modelClass) {
            castToModel = model;
        } else {
            castToModel = model.castTo(modelClass);
        }

        HasComponents parent = component.getParent();
        // An index of -1 in a parent that is not an ordered layout makes the private addComponent
        // append the new component.
        int index = -1;
        if (parent instanceof AbstractOrderedLayout) {
            index = ((AbstractOrderedLayout)parent).getComponentIndex(component);
        }
        // Read before deletion so the setting can be written back once the replacement is added
        // with the same id.
        String expandId = (String)GuiComponentProperties.EXPAND.getValue(parent);
        deleteComponent(component);

        Component newComponent;
        Class<? extends Component> castToComponentClass = getCastToComponentClass(component, modelClass);
        if (castToComponentClass == null) {
            newComponent = componentModelMapper.createEditableComponent(castToModel);
        } else {
            newComponent = componentModelMapper.createEditableComponent(castToModel, castToComponentClass);
        }

        // The new component takes the model's id so that the tree item and the maps keep the old
        // name.
        if (newComponent instanceof Identifiable) {
            ((Identifiable) newComponent).setComponentId(castToModel.getId());
        }

        // A table gets the model's columns. For a Table that is not a TreeTable, the first
        // datasource whose id matches gets its tag switched: "groupDatasource" for a GroupTable,
        // "collectionDatasource" otherwise.
        if (newComponent instanceof Table) {
            PropertyValue columns = castToModel.getProperty(GuiComponentProperties.TABLE_COLUMNS);
            if (columns != null && columns.getValue() != null) {
                ((Table) newComponent).setColumns((TableColumns) columns.getValue());
            }

            PropertyValue datasourceProperty = castToModel.getProperty(GuiComponentProperties.TABLE_DATASOURCE);
            if (!(newComponent instanceof TreeTable) && datasourceProperty != null && datasourceProperty.getValue() != null) {
                String datasourceName = (String) datasourceProperty.getValue();
                for (Datasource datasource : (Collection<Datasource>) designer.getScreen().getAllDatasources()) {
                    if (Objects.equals(datasource.getId(), datasourceName)) {
                        String tagName = (newComponent instanceof GroupTable) ? "groupDatasource" : "collectionDatasource";
                        datasource.setTagName(tagName);
                        break;
                    }
                }
            }
        } else if (newComponent instanceof HasOptionsDatasource && component instanceof HasOptionsDatasource) {
            String newOptionsDatasource = ((HasOptionsDatasource) newComponent).getOptionsDatasource();
            String prevOptionsDatasource = ((HasOptionsDatasource) component).getOptionsDatasource();
            if (StringUtils.isBlank(newOptionsDatasource) && StringUtils.isNotBlank(prevOptionsDatasource)) {
                ComponentProperty optionsDatasourceProperty = newComponent instanceof LookupPickerField ? GuiComponentProperties.LOOKUP_PICKER_OPTIONS_DATASOURCE : GuiComponentProperties.LOOKUP_OPTIONS_DATASOURCE;
                try {
                    optionsDatasourceProperty.setValue(newComponent, prevOptionsDatasource);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Could not be set optionsDatasource property to cast component");
                }
            }
        }

        // The public addComponent runs the placement rules, registers the model id with renaming
        // on a clash, and selects the new component.
        addComponent(newComponent, index, parent, castToModel);

        expandItemsUp(newComponent);

        if (newComponent instanceof Identifiable) {
            String idStr = ((Identifiable) newComponent).getComponentId();
            if (Objects.equals(expandId, idStr)) {
                try {
                    GuiComponentProperties.EXPAND.setValue(parent, idStr);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Could not be set expand to parent");
                }
            }
        }
    }

    /**
     * Picks a concrete class when two component types share one model class and differ only in
     * orientation or border. Example: a GroupBox or HBox converted with GroupBoxModel becomes a
     * HorizontalGroupBox, and a HorizontalGroupBox or VBox becomes a GroupBox. Null lets the
     * mapper choose the class for the model.
     */
    @Nullable
    private Class<? extends Component> getCastToComponentClass(Component component, Class<? extends ComponentModel> modelClass) {
        if (modelClass.isAssignableFrom(GroupBoxModel.class)) {
            if (component instanceof GroupBox || component instanceof HBox) {
                return HorizontalGroupBox.class;
            } else if (component instanceof HorizontalGroupBox || component instanceof VBox) {
                return GroupBox.class;
            }
        } else if (modelClass.isAssignableFrom(SplitPanelModel.class)) {
            if (component instanceof VerticalSplitPanel) {
                return HorizontalSplitPanel.class;
            } else if (component instanceof HorizontalSplitPanel) {
                return VerticalSplitPanel.class;
            }
        } else if (modelClass.isAssignableFrom(ScrollBoxLayoutModel.class)) {
            if (component instanceof VerticalScrollBox) {
                return HorizontalScrollBox.class;
            } else if (component instanceof HorizontalScrollBox) {
                return VerticalScrollBox.class;
            }
        }
        return null;
    }

    /**
     * True for components styled inherited or modified; such components are excluded from delete,
     * cut and conversion.
     */
    public boolean isComponentParent(Component component) {
        return ComponentHelper.containsStyleName(component, "inherited") ||
                ComponentHelper.containsStyleName(component, "modified");
    }

    /**
     * Builds every item and registers every listener from the target down. If nothing is selected,
     * it selects the target's first child and expands its subtree, so the target must hold at
     * least one component or iterator().next() throws NoSuchElementException.
     */
    public void postInit() {
        updateSubtree(target, null, true);
        if (getValue() == null) {
            setValue(target.iterator().next());
            expandItemsRecursively(target.iterator().next());
        }
    }

    /**
     * Removes a component from its layout parent and selects a neighbour; the detach listener then
     * drops the item and its subtree. Grid rows, components styled or modeled as inherited or
     * modified, the root, the root's direct children and the contents of panels and login forms
     * are left in place. The model is read without a null check, so every component reaching this
     * point needs a model.
     */
    public void deleteComponent(Component component) {
        if (component instanceof GridRow || isComponentParent(component)) return;

        ComponentModel model = designer.getComponentModelMapper().getModel(component);
        if (model.getInheritanceState() == InheritanceState.INHERITED ||
                model.getInheritanceState() == InheritanceState.MODIFIED) {
            return;
        }

        if (component instanceof RootComponent || component.getParent() instanceof RootComponent) return;
        if (component.getParent() instanceof Panel || component.getParent() instanceof LoginForm) return;

        // Parents that are not ComponentContainers remove nothing, though the inheritance refresh
        // below still runs.
        if (component.getParent() instanceof ComponentContainer) {
            ComponentContainer parent = (ComponentContainer) component.getParent();

            HierarchicalContainer container = ((HierarchicalContainer) getContainerDataSource());

            // The next selection is chosen before removal, because the detach listener drops the
            // removed item. Preference is next sibling, then previous, then the parent.
            Object candidate;

            Object treeParent = container.getParent(component);
            List<Object> siblings = new ArrayList<Object>(treeParent != null
                    ? container.getChildren(treeParent) : container.rootItemIds());
            // Example: with tree siblings [a, b, c], deleting b selects c, deleting c selects b,
            // and deleting an only child selects the layout parent.
            int siblingIndex = siblings.indexOf(component);
            if (siblingIndex >= 0 && siblingIndex + 1 < siblings.size()) {
                candidate = siblings.get(siblingIndex + 1);
            } else if (siblingIndex > 0) {
                candidate = siblings.get(siblingIndex - 1);
            } else {
                candidate = parent;
            }

            // Removal fires componentDetachedFromContainer, which removes the tree item and
            // unhooks listeners in the removed subtree.
            parent.removeComponent(component);

            if (parent instanceof GridLayout) {
                GridLayout grid = (GridLayout) parent;
                // Compressing the grid closes the gap the removed component leaves.
                grid.compress();
            }

            // Frees every id in the removed subtree so that generateId and makeUniqueId can hand
            // them out again.
            deleteComponentIdRecursively(component);
            // The candidate may already be gone from the tree, in which case the layout parent is
            // selected instead.
            if (containsId(candidate)) {
                setValue(candidate);
            } else {
                setValue(parent);
            }
        }

        // In a screen that extends another, removing a component can change which remaining items
        // count as inherited or modified.
        if (tools.isScreenExtends()) {
            inheritanceManager.refreshInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * A Container is walked through getOwnComponents, and any other HasComponents through its
     * iterator, so that nested ids are released too.
     */
    private void deleteComponentIdRecursively(Component component) {
        deleteComponentId(component);

        if (component instanceof Container) {
            for (Component c : ((Container) component).getOwnComponents()) {
                deleteComponentIdRecursively(c);
            }
        } else if (component instanceof HasComponents) {
            for (Component c : ((HasComponents) component)) {
                deleteComponentIdRecursively(c);
            }
        }
    }

    private void deleteComponentId(Component component) {
        if (component == null) return;
        // Only Identifiable components are ever registered, so others have nothing to remove.
        if (!(component instanceof Identifiable)) return;

        String id = idMap.remove(component);
        if (id != null) {
            componentMap.remove(id);
        }
    }

    /**
     * Stores the component's serialized model in the designer clipboard, tagged with the
     * ComponentModel type that paste checks. The root, its direct children and grid rows are not
     * copied.
     */
    public void copyComponentToClipboard(Component component) {
        if (component instanceof RootComponent || component.getParent() instanceof RootComponent) return;
        if (component instanceof GridRow) return;

        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();

        ComponentModel model = componentModelMapper.getModel(component);
        String serializedModel = ComponentModelMapper.serializeModel(model);

        designer.getClipboard().setContent(serializedModel, ComponentModel.class);
        // Requests a repaint of the tree after the clipboard changes.
        markAsDirty();
    }

    /**
     * Tells whether a paste is possible: the clipboard must be non-empty and must hold a
     * ComponentModel.
     */
    final boolean isAllowCopy() {
        Clipboard clipboard = designer.getClipboard();
        return !clipboard.isEmpty() && clipboard.getType() == ComponentModel.class;
    }

    /**
     * Rebuilds a component from the clipboard model and adds it under, or next to, the given
     * component.
     */
    public void pasteComponentFromClipboard(Component component) {
        Clipboard clipboard = designer.getClipboard();
        if (clipboard.isEmpty() || clipboard.getType() != ComponentModel.class) return;

        ComponentModel model = ComponentModelMapper.unserializeModel(clipboard.getContent());

        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        Component newComponent = componentModelMapper.createEditableComponent(model);

        // A fresh random internal id keeps the pasted copy distinct from its source.
        if (newComponent instanceof Identifiable) {
            ((Identifiable) newComponent).setInternalId(UUID.randomUUID());
        }

        // Index -1 appends when the target is a container; otherwise the copy goes beside the
        // target, as the public addComponent decides. An id clash is resolved by renaming, because
        // fixName is true there.
        addComponent(newComponent, -1, component, model);
        // Replaces the clipboard content with the model of the component just added.
        copyComponentToClipboard(newComponent);
    }

    /**
     * Checks the rules first, in this order: the parent may be overridden, the component is unique
     * in the layout, and a Tab goes only into a TabSheet. It then registers the model id and
     * places the component into a grid row, into the parent, or beside the parent. On success it
     * selects the component and refreshes inheritance state.
     */
    public void addComponent(Component movedComponent, int index, Component parent, @Nullable ComponentModel model) {
        if (!ComponentRules.isUniqueInheritedOrParent(parent)) {
            tools.getApp().showMessage("Element can not be overridden");
            return;
        }

        if (movedComponent != null && !ComponentRules.isUniqueInLayout(parent, movedComponent)) {
            tools.getApp().showMessage(String.format("Element with the same name(%s) already exists in layout",
                    movedComponent.getClass().getSimpleName()));
            return;
        }

        if (movedComponent instanceof Tab && !(parent instanceof TabSheet)) {
            tools.getApp().showError("Layout error", "Cannot add component here");
            return;
        }

        if (model != null) {
            String movedId = model.getId();
            if (movedComponent instanceof Identifiable && StringUtils.isNotBlank(movedId)) {
                // fixName true turns an id clash into a generated name instead of an
                // IllegalArgumentException.
                setComponentId(movedComponent, movedId, true);
            }
        }

        // A grid row accepts a component only into a placeholder cell. Example: in a row whose
        // cells hold [field, placeholder, placeholder], column 1 is replaced; a row with no
        // placeholder shows an error.
        if (parent instanceof GridRow) {
            GridRow gridRow = (GridRow) parent;
            GridLayout grid = gridRow.getParent();
            boolean added = false;
            int rowIndex = grid.getGridRows().indexOf(gridRow);

            for (int i = 0; i < grid.getColumns(); i++) {
                Component child = grid.getComponent(i, rowIndex);
                if (child instanceof LayoutPlaceHolder) {
                    grid.replaceComponent(child, movedComponent);
                    added = true;
                    break;
                }
            }

            if (!added) {
                tools.getApp().showError("Layout error", "There is no space in this row");
                return;
            }
        } else if (parent instanceof HasComponents && (!(parent instanceof SelectiveContainer)
                || ((SelectiveContainer) parent).canContain(movedComponent))) {
            HasComponents hasComponents = (HasComponents) parent;
            // Containers that refuse children throw UnsupportedOperationException, which becomes
            // an error message.
            try {
                addComponent(movedComponent, index, hasComponents);
            } catch (UnsupportedOperationException e) {
                tools.getApp().showError("Layout error", "Cannot add component here");
                return;
            }
        } else {
            // The parent cannot hold children, so the component is placed beside it in the
            // parent's own container.
            HasComponents parentContainer = parent.getParent();

            if (parentContainer instanceof GridLayout) {
                GridLayout gridLayout = (GridLayout) parentContainer;
                Area area = gridLayout.getComponentArea(parent);

                // Scanning starts in the cell right after the parent's area. Example: in a
                // 4-column grid, a parent spanning columns 1 to 2 of row 0 gives start cell (3,
                // 0); a parent ending in column 3 wraps to (0, 1).
                int column = area.getColumn2() + 1;
                int row = area.getRow2();

                if (column == gridLayout.getColumns()) {
                    row++;
                    column = 0;
                }

                // Occupied cells are skipped, wrapping to the next row, while placeholders count
                // as free; the scan stops once the row passes the grid's row count.
                while (gridLayout.getComponent(column, row) != null && !(gridLayout.getComponent(column, row) instanceof LayoutPlaceHolder)) {
                    column++;

                    if (column == gridLayout.getColumns()) {
                        row++;
                        column = 0;
                    }
                    if (row >= gridLayout.getRows()) {
                        break;
                    }
                }

                // When the chosen cell overlaps or lies outside the grid, the grid places the
                // component at its own cursor instead.
                try {
                    gridLayout.addComponent(movedComponent, column, row);
                } catch (OverlapsException e) {
                    gridLayout.addComponent(movedComponent);
                } catch (OutOfBoundsException e) {
                    gridLayout.addComponent(movedComponent);
                }
                if (model != null) {
                    // The model stores the alignment as an integer string, which becomes an
                    // Alignment bitmask; text that is not a number makes Integer.parseInt throw
                    // NumberFormatException.
                    String alignString = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignString != null) {
                        int align = Integer.parseInt(alignString);
                        gridLayout.setComponentAlignment(movedComponent, new Alignment(align));
                    }
                }
            } else if (parentContainer instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout orderedLayout = (AbstractOrderedLayout) parentContainer;
                // The component goes directly after the parent in the ordered layout.
                orderedLayout.addComponent(movedComponent, orderedLayout.getComponentIndex(parent) + 1);
                if (model != null) {
                    String alignString = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignString != null) {
                        int align = Integer.parseInt(alignString);
                        orderedLayout.setComponentAlignment(movedComponent, new Alignment(align));
                    }
                }
            } else {
                addComponent(movedComponent, index, parentContainer);
            }
        }
        // Selecting the component also expands its ancestors through the setValue override.
        setValue(movedComponent);
        if (tools.isScreenExtends()) {
            inheritanceManager.refreshInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * A ScrollBoxPanel receives children through its internal layout. Containers that are not
     * ComponentContainers are ignored. The index is used only when it lies within the layout's
     * component count and the container is ordered: with 5 components, index 2 inserts at 2, while
     * 5 or -1 appends.
     */
    private void addComponent(Component component, int index, HasComponents container) {
        ComponentContainer layout;

        if (container instanceof ScrollBoxPanel) {
            layout = ((ScrollBoxPanel) container).getInternalLayout();
        } else if (container instanceof ComponentContainer) {
            layout = (ComponentContainer) container;
        } else {
            return;
        }

        if (index >= 0 && index < layout.getComponentCount() && container instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) container).addComponent(component, index);
        } else {
            layout.addComponent(component);
        }
    }

    public EditorTools getEditorTools() {
        return tools;
    }

    /**
     * Expanding the ancestors makes the selected item visible in the tree.
     */
    @Override
    public void setValue(Object newValue) {
        super.setValue(newValue);
        expandNewItem(newValue);
    }

    /**
     * Set by setValueDoNotRepaint and changeVariables, and read and cleared by paintContent, so it
     * lasts for one paint at most.
     */
    private volatile boolean doNotRepaint = false;

    /**
     * If every ancestor is already expanded, the selection changes without expanding anything and
     * the next paint sends only the selected key. Otherwise a full setValue expands the path and
     * repaints.
     */
    public void setValueDoNotRepaint(Object newValue) {
        Object parent = getParent(newValue);
        boolean repaintValue = false;
        while (parent != null) {
            if (!isExpanded(parent)) {
                repaintValue = true;
                break;
            }
            parent = getParent(parent);
        }
        if (repaintValue) {
            doNotRepaint = false;
            setValue(newValue);
        } else {
            doNotRepaint = true;
            super.setValue(newValue);
        }
    }

    /**
     * Expands ancestors upward from the selection's tree parent, stopping at the first ancestor
     * without children or at the top.
     */
    private void expandNewItem(Object newValue) {
        if (newValue != null) {
            Object parent = getParent(newValue);
            while (parent != null && hasChildren(parent)) {
                expandItem(parent);
                parent = getParent(parent);
            }
        }
    }


    /**
     * The root and any Layout get fixed names. A placeholder is resolved to the component it
     * stands for, and anything else uses its item caption.
     */
    public String getComponentName(Component component) {
        if (component instanceof RootComponent) return "Root";

        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        } else if (component instanceof Layout) {
            return "layout";
        }

        return getItemCaption(component);
    }

    /**
     * Uses the same special cases as getComponentName, then reads idMap. With create set, a
     * missing id is generated and registered; the generated name is unused, so setComponentId
     * cannot throw.
     */
    public String getComponentId(Component component, boolean create) {
        if (component instanceof RootComponent) {
            return "Root";
        }

        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        } else if (component instanceof Layout) {
            return "layout";
        }

        String id = idMap.get(component);
        if (id == null && create) {
            id = generateId(component);
            setComponentId(component, id, false);
        }
        return id;
    }

    /**
     * The icon follows the real class: a placeholder is resolved to its instance, and an
     * AliasComponent annotation redirects to the class it names. A GenericAddon gets a URL built
     * from the current page location, so a Vaadin request must be in progress. Registered custom
     * components share one fallback icon, and any other class uses a PNG named by its canonical
     * class name.
     */
    protected Resource getComponentIcon(Component component) {
        Class clazz = component.getClass();
        if (component instanceof EmptyContainerPlaceHolder) {
            clazz = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        }

        if (clazz.isAnnotationPresent(AliasComponent.class)) {
            clazz = ((AliasComponent) clazz.getAnnotation(AliasComponent.class)).value();
        }

        designer.getApp();
        Resource icon;
        if (clazz == GenericAddon.class) {
            icon = new ExternalResource(Page.getCurrent().getLocation() + String.format("resource-icon-%s-hierarchy", ADDON_ICON), "image/png");
        } else {
            CustomComponent customComponent = null;
            for (CustomComponent cc : customComponents) {
                if (clazz.getCanonicalName().equals(cc.getComponentClassName())) {
                    customComponent = cc;
                    break;
                }
            }
            if (customComponent != null) {
                icon = new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");
            } else {
                icon = new ClassResource(String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.png", clazz.getCanonicalName()));
            }
        }
        return icon;
    }

    /**
     * Returns the name unchanged when it is null, already the component's own id, or not in use.
     * Otherwise it returns the first free suffixed form: if "table" is taken by another component,
     * the result is "table_1", or "table_2" when that is taken too.
     */
    public String makeUniqueId(Component component, String name) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }

        if (!ObjectUtils.equals(name, idMap.get(component)) && name != null && idMap.containsValue(name)) {
            name = generateId(component, name);
        }

        return name;
    }

    /**
     * Renames a component in both maps, in its tree item and on the component itself; a null name
     * clears the id. A name held by another component is replaced by a generated one when fixName
     * is set, and is rejected with IllegalArgumentException otherwise.
     */
    public void setComponentId(Component component, String name, boolean fixName) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        String oldId = idMap.get(component);
        if (ObjectUtils.equals(name, oldId)) return;

        if (name != null && idMap.containsValue(name)) {
            if (fixName) {
                name = generateId(component);
            } else {
                throw new IllegalArgumentException("Name taken");
            }
        }

        // The old id is released before the new one is stored, so each component keeps at most one
        // entry in each map.
        componentMap.remove(oldId);
        idMap.remove(component);

        if (name != null) {
            componentMap.put(name, component);
            idMap.put(component, name);
        }

        Item item = getItem(component);
        if (item != null) {
            item.getItemProperty(PROPERTY_ID).setValue(name);
        }
        if (component instanceof Identifiable) {
            ((Identifiable) component).setComponentId(name);
        }
    }

    /**
     * Sets the caption on the component a placeholder stands for. The name must not be null,
     * because it is compared with equals.
     */
    public void setComponentName(Component component, String prop) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        if (prop.equals(getItemCaption(component))) return;
        setItemCaption(component, prop);
    }

    /**
     * The component argument plays no part in the result. Example: with "table_1" and "table_2"
     * taken, the root "table" gives "table_3".
     */
    private String generateId(Component component, String rootName) {
        int i = 1;
        String genName = rootName + "_" + i++;
        while (idMap.containsValue(genName)) {
            genName = rootName + "_" + i++;
        }
        return genName;
    }

    /**
     * The root is the DisplayName value, the frame tag for IFrame, or the simple class name when
     * there is no annotation, in lowercase. Example: an unannotated class named Label gives
     * "label_1", or the next free number.
     */
    private String generateId(Component component) {
        Class clazz = component.getClass();
        DisplayName annot = (DisplayName) clazz.getAnnotation(DisplayName.class);

        String rootName;
        if (annot == null) {
            rootName = clazz.getSimpleName();
        } else if (clazz == IFrame.class) {
            rootName = ComponentRules.getFrameTag(false);
        } else {
            rootName = annot.value();
        }

        rootName = rootName.toLowerCase();

        int i = 1;
        String genName = rootName + "_" + i++;
        while (idMap.containsValue(genName)) {
            genName = rootName + "_" + i++;
        }

        return genName;
    }

    /**
     * Mirrors a component newly added to a watched container: it adds the item, sets its caption
     * and icon, links it to the right tree parent, moves it to its layout position, builds its
     * subtree and expands the path.
     */
    public void componentAttachedToContainer(ComponentAttachEvent event) {
        HasComponents container = event.getContainer();

        // Plain panels are skipped because updateSubtree gives their content its own item;
        // ScrollBox still passes.
        if (container instanceof Panel && !(container instanceof ScrollBox)) {
            return;
        }

        Component component = event.getAttachedComponent();
        if (component instanceof LayoutPlaceHolder) return;
        // Placeholders, internal parts not meant for this container, placeholders whose instance
        // is already in the tree, and components tagged IGNORE_CHANGE get no items.
        if (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(container)) return;
        if (component instanceof EmptyContainerPlaceHolder &&
                getItem(((EmptyContainerPlaceHolder) component).getInstance()) != null) {
            return;
        }

        if (component instanceof AbstractComponent && ((AbstractComponent) component).getData() == IGNORE_CHANGE)
            return;

        Component parent = null;
        // An internal part has no item of its own, so its children hang under the part's owner.
        if (container instanceof InternalPart) {
            parent = ((InternalPart) container).getOwner();
        }

        Item item = addItem(component);
        String id = getComponentId(component, false);
        item.getItemProperty(PROPERTY_ID).setValue(id);
        if (StringUtils.isNotBlank(id)) {
            // The caption becomes the id, or the simple class name when there is none. The
            // following setItemCaption then copies the resolved name onto the item, so a Layout
            // shows "layout" and a placeholder shows its instance's caption.
            setComponentName(component, getComponentId(component, false));
        } else {
            setComponentName(component, ComponentModelMapper.getComponentSimpleName(component));
        }
        setItemCaption(component, getComponentName(component));
        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));

        // A grid child hangs under the GridRow that holds the top-left cell of its area.
        if (container instanceof GridLayout) {
            GridLayout grid = (GridLayout) container;
            int rowIndex = grid.getComponentArea(component).getRow1();
            setParent(component, grid.getGridRows().get(rowIndex));
        } else {
            setParent(component, parent == null ? container : parent);
        }

        //now trying to move corresponding component as real layout (in a grid, among the real
        // components of its row)
        int posInLayout = 0;
        // Counts the real components before this one; in a grid only non-placeholder components in
        // the same row count. Example: layout children [a, b, new] give 2.
        Iterator<Component> iterator = (container instanceof ScrollBoxPanel) ?
                Lists.newArrayList(((ScrollBoxPanel) container).getInternalLayout()).iterator() : Lists.newArrayList(container).iterator();
        while (iterator.hasNext()) {
            Component next = iterator.next();
            if (next == component) {
                break;
            }
            if (container instanceof GridLayout && (next instanceof LayoutPlaceHolder
                    || ((GridLayout) container).getComponentArea(next).getRow1()
                    != ((GridLayout) container).getComponentArea(component).getRow1())) {
                continue;
            }
            posInLayout++;
        }

        HierarchicalContainer containerDS = (HierarchicalContainer) getContainerDataSource();

        // A count of n moves the item after its n-th tree sibling, while 0 makes it the first
        // child, since moveAfterSibling with null moves an item to the front.
        if (posInLayout > 0) {
            Collection<?> children;
            if (container instanceof GridLayout) {
                GridLayout grid = (GridLayout) container;
                int rowIndex = grid.getComponentArea(component).getRow1();
                children = containerDS.getChildren(grid.getGridRows().get(rowIndex));
            } else {
                children = containerDS.getChildren(parent == null ? container : parent);
            }

            int i = 0;
            if (children != null) {
                for (Object o : children) {
                    if (i == posInLayout - 1) {
                        containerDS.moveAfterSibling(component, o);
                        break;
                    }
                    i++;
                }
            }
        } else {
            containerDS.moveAfterSibling(component, null);
        }

        // Containers get their own subtree and listeners. Leaves, BlackBox and Vaadin
        // CustomComponent items are marked childless and are not descended into.
        if (component instanceof HasComponents && !(component instanceof com.vaadin.ui.CustomComponent) && !(component instanceof BlackBox)) {
            updateSubtree((HasComponents) component, null, true);
        } else {
            setChildrenAllowed(component, false);
        }

        expandItemsUp(parent == null ? container : parent);
    }

    /**
     * Expands the given component and its layout ancestors up to, but not including, the
     * RootComponent. It follows layout parents, not tree parents.
     */
    private void expandItemsUp(Component parent) {
        Component c = parent;
        while (!(c instanceof RootComponent) && c != null) {
            expandItem(c);
            c = c.getParent();
        }
    }

    /**
     * Components tagged IGNORE_CHANGE keep their item. Otherwise the item is removed, and a
     * removed container's subtree is walked with addListeners false to unhook listeners and drop
     * descendant items.
     */
    public void componentDetachedFromContainer(ComponentDetachEvent event) {
        Component component = event.getDetachedComponent();
        if (component instanceof AbstractComponent && ((AbstractComponent) component).getData() == IGNORE_CHANGE)
            return;

        removeItem(component);
        if (component instanceof HasComponents) updateSubtree((HasComponents) component, null, false);
    }

    /**
     * Walks a layout subtree. With addListeners true it registers attach and detach listeners and
     * adds items; with false it unregisters them and removes items. A non-null superParent
     * replaces the tree parent of the items added directly, which is how children of an
     * InternalPart panel content hang under the panel. BlackBox subtrees are never entered.
     */
    private void updateSubtree(HasComponents root, @Nullable HasComponents superParent, boolean addListeners) {
        if ((root instanceof BlackBox)) {
            return;
        }

        if (((root instanceof HasComponents.ComponentAttachDetachNotifier) || root instanceof RootComponent)) {
            // For the RootComponent, events come from its root container rather than from the
            // component itself.
            ComponentAttachDetachNotifier listener = root instanceof RootComponent ? ((RootComponent) root).getRoot() : (ComponentAttachDetachNotifier) root;

            if (addListeners) {
                listener.addComponentAttachListener(this);
                listener.addComponentDetachListener(this);
            } else {
                listener.removeComponentAttachListener(this);
                listener.removeComponentDetachListener(this);
            }
        }

        // Content that is an InternalPart gets no item, so the recursion passes the panel as
        // superParent for the content's children.
        if (root instanceof Panel && !(root instanceof ScrollBoxPanel)) {//scrollbox panel used for scrollBox element. It's not Panel directly, so shouldn't have item in the hierarchy.
            HasComponents hasComponents = (HasComponents) ((Panel) root).getContent();

            if (addListeners) {
                if (!(hasComponents instanceof InternalPart)) {
                    Item item = addItem(hasComponents);

                    item.getItemProperty(PROPERTY_ID).setValue(getComponentId(hasComponents, false));
                    setItemCaption(hasComponents, getComponentName(hasComponents));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(hasComponents));

                    setParent(hasComponents, superParent == null ? root : superParent);
                }
            } else {
                removeItem(hasComponents);
            }

            updateSubtree(hasComponents, hasComponents instanceof InternalPart ? root : null, addListeners);
        }

        // Each component is handled once, at the top-left cell of its area: a component spanning
        // columns 0 to 1 is visited at column 0 only.
        if (root instanceof GridRow) {
            GridRow gridRow = (GridRow) root;
            GridLayout grid = gridRow.getParent();
            int rowIndex = grid.getGridRows().indexOf(gridRow);
            int columns = grid.getColumns();

            for (int column = 0; column < columns; column++) {
                Component component = grid.getComponent(column, rowIndex);
                Area area = grid.getComponentArea(component);
                if (area.getRow1() == rowIndex && area.getColumn1() == column) {

                    if (component instanceof Modeled && !(component instanceof LayoutPlaceHolder)) {
                        if (addListeners) {
                            Item item = addItem(component);
                            item.getItemProperty(PROPERTY_ID).setValue(getComponentId(component, false));
                            setItemCaption(component, getComponentName(component));
                            item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));

                            setParent(component, superParent == null ? root : superParent);
                        } else {
                            removeItem(component);
                        }

                        if (component instanceof HasComponents && !(component instanceof BlackBox) && !(component instanceof com.vaadin.ui.CustomComponent)) {
                            updateSubtree((HasComponents) component, null, addListeners);
                        } else {
                            if (addListeners) {
                                setChildrenAllowed(component, false);
                            }
                        }
                    }
                }
            }
        } else if (root instanceof GridLayout) {
            // Rows become items under the grid, and their cells are handled through the GridRow
            // branch. The row listener keeps rows in step afterwards.
            GridLayout grid = (GridLayout) root;

            for (GridRow gridRow : grid.getGridRows()) {
                if (addListeners) {
                    Item item = addItem(gridRow);
                    String id = getComponentId(gridRow, false);
                    item.getItemProperty(PROPERTY_ID).setValue(id);
                    if (StringUtils.isNotBlank(id)) {
                        setComponentName(gridRow, id);
                    } else {
                        setComponentName(gridRow, ComponentModelMapper.getComponentSimpleName(gridRow));
                    }
                    setItemCaption(gridRow, getComponentName(gridRow));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(gridRow));

                    setParent(gridRow, superParent == null ? root : superParent);
                } else {
                    removeItem(gridRow);
                }

                updateSubtree(gridRow, null, addListeners);
            }

            if (addListeners) {
                grid.addRowListener(this);
            } else {
                grid.removeRowListener(this);
            }
        } else {
            // ScrollBoxPanel content and the RootComponent's composition root stand in for the
            // container. Only Modeled components that are not placeholders become items.
            HasComponents iterator = root;
            if (root instanceof ScrollBoxPanel) {
                iterator = (HasComponents) ((ScrollBoxPanel) root).getContent();
            }

            if (root instanceof RootComponent) {
                iterator = (Panel) ((RootComponent) root).getCompositionRoot();
            }

            for (Component component : iterator) {
                if (!(component instanceof Modeled) || component instanceof LayoutPlaceHolder) continue;

                if (addListeners) {
                    Item item = addItem(component);
                    item.getItemProperty(PROPERTY_ID).setValue(getComponentId(component, false));
                    setItemCaption(component, getComponentName(component));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));

                    setParent(component, superParent == null ? root : superParent);
                } else {
                    removeItem(component);
                }

                if (component instanceof HasComponents && !(component instanceof BlackBox) && !(component instanceof com.vaadin.ui.CustomComponent)) {
                    updateSubtree((HasComponents) component, null, addListeners);
                } else {
                    if (addListeners) {
                        setChildrenAllowed(component, false);
                    }
                }
            }
        }
    }

    /**
     * Looks up a component by its registered id; returns null for an unknown id.
     */
    public Component getComponent(String name) {
        return componentMap.get(name);
    }

    /**
     * Accepts a drop only onto the target's own item.
     */
    public ClientSideCriterion getIsRootCriterion() {
        return new TargetItemIs(this, target);
    }

    /**
     * Depth 1 accepts the target and its direct children only.
     */
    public ClientSideCriterion getIsChildOfRootCriterion() {
        return new TargetInSubtree(this, target, 1);
    }

    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        String[] selection = (String[]) variables.get("selected");
        // Computed before super.changeVariables updates the value. When the client picked exactly
        // one item other than the current one, the client already shows that selection and the
        // next paint can skip the full tree.
        doNotRepaint = selection != null && selection.length == 1 &&
                !Objects.equals(selection[0], itemIdMapper.key(getValue()));
        super.changeVariables(source, variables);
        if (variables.containsKey(VAR_DELETE)) {
            Component component = (Component) getValue();
            if (component != null) {
                deleteComponent(component);
            }
        }
        if (variables.containsKey(VAR_COPY)) {
            Component component = (Component) getValue();
            if (component != null) {
                copyComponentToClipboard(component);
            }
        }
        if (variables.containsKey(VAR_CUT)) {
            Component component = (Component) getValue();
            // Cut is refused for inherited or modified components; copy and delete each apply
            // their own guards.
            if (component != null && !isComponentParent(component)) {
                copyComponentToClipboard(component);
                deleteComponent(component);
            }
        }
        if (variables.containsKey(VAR_PASTE)) {
            Component component = (Component) getValue();
            if (component != null) {
                pasteComponentFromClipboard(component);
            }
        }
    }

    /**
     * On activation, the selection returns to the layout root container.
     */
    @Override
    public void visibilityChanged(boolean active) {
        if (active) {
            setValue(target.getRoot());
        }
    }

    /**
     * Adds the new row item under its grid with the simple class name as caption and no children
     * of its own yet.
     */
    @Override
    public void rowAdded(GridLayout source, GridRow gridRow, int rowIndex) {
        Item item = addItem(gridRow);
        setComponentName(gridRow, ComponentModelMapper.getComponentSimpleName(gridRow));
        item.getItemProperty(PROPERTY_ID).setValue(getComponentId(gridRow, false));
        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(gridRow));

        setParent(gridRow, source);
    }

    @Override
    public void rowRemoved(GridLayout source, GridRow gridRow) {
        removeItem(gridRow);
    }

    /**
     * Returns null when the target's root container is not a Layout.
     */
    public Layout getLayout() {
        ComponentContainer compositionRoot = target.getRoot();
        return compositionRoot instanceof Layout ? (Layout) compositionRoot : null;
    }

    /**
     * Reparents every real component to the row holding the top-left cell of its area, after the
     * grid has moved children between rows.
     */
    @Override
    public void childrenOrderUpdated(GridLayout source) {
        int rows = source.getRows();
        int columns = source.getColumns();

        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
                Component component = source.getComponent(columnIndex, rowIndex);
                if (component != null && !(component instanceof LayoutPlaceHolder)) {
                    Area area = source.getComponentArea(component);
                    if (area.getRow1() == rowIndex && area.getColumn1() == columnIndex) {
                        setParent(component, source.getGridRows().get(rowIndex));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds row order by chaining moves: row 0 goes to the front, then each row goes after the
     * previous one, so the tree matches the grid's row list.
     */
    @Override
    public void rowOrderChanged(GridLayout source) {
        HierarchicalContainer container = (HierarchicalContainer) getContainerDataSource();

        for (int i = 0; i < source.getGridRows().size(); i++) {
            GridRow gridRow = source.getGridRows().get(i);
            GridRow prevGridRow = null;
            if (i > 0) {
                prevGridRow = source.getGridRows().get(i - 1);
            }

            container.moveAfterSibling(gridRow, prevGridRow);
        }
    }

    public InheritanceManager getInheritanceManager() {
        return inheritanceManager;
    }

    public EditorTools getTools() {
        return tools;
    }

    /**
     * When the flag is set, only the selected item's key is painted with a marker attribute
     * instead of the whole tree. The finally block clears the flag so the next paint is full even
     * if painting throws.
     */
    @Override
    public void paintContent(PaintTarget target) {
        try {
            if (doNotRepaint) {
                target.addAttribute("doNotRepaint", true);
                target.addAttribute("selectedId", itemIdMapper.key(getValue()));
            } else {
                super.paintContent(target);
            }
        } finally {
            doNotRepaint = false;
        }
    }
}
