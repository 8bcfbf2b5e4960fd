/*
 * Mirrors the component tree of a screen layout being designed as a Vaadin tree, and carries out
 * the designer's editing actions on it: delete, copy, cut, paste, convert to another type, wrap
 * into a new container, and undo/redo. Tree items are the live components themselves. Attach and
 * detach listeners registered through updateSubtree add and remove items as containers change, and
 * grid layouts report row changes through the row listener methods. Component ids are kept in two
 * maps that must stay in step: component to id and id to component. Edits end in screenChanged,
 * which stores a serialized copy of the root layout for undo/redo before asking the designer to
 * analyze the layout.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.container2.InheritanceChecks;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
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
import com.telsaria.studio.ui.sd.layout.model.AccordionModel;
import com.telsaria.studio.ui.sd.layout.model.ButtonModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.CssLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.FlowBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupTableModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.HBoxModel;
import com.telsaria.studio.ui.sd.layout.model.LinkButtonModel;
import com.telsaria.studio.ui.sd.layout.model.LookupFieldModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SearchPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.SplitPanelModel;
import com.telsaria.studio.ui.sd.layout.model.TabModel;
import com.telsaria.studio.ui.sd.layout.model.TabSheetModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.vaadin.addon.contextmenu.ContextMenu;
import com.vaadin.addon.contextmenu.Menu.Command;
import com.vaadin.addon.contextmenu.MenuItem;
import com.vaadin.data.Item;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.ContextClickEvent.ContextClickListener;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Resource;
import com.vaadin.shared.MouseEventDetails.MouseButton;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.AbstractSelect.TargetItemIs;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HasComponents.ComponentAttachEvent;
import com.vaadin.ui.HasComponents.ComponentDetachEvent;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Tree.TargetInSubtree;
import com.vaadin.ui.Tree.TreeContextClickEvent;
import com.vaadin.ui.Tree.TreeDragMode;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree showing the component hierarchy of the designed screen layout,
 * with context menu actions, clipboard support and undo/redo history.
 */
public class ComponentHierarchy extends Tree
        implements ScreenLayoutDesigner.VisibilityChangeListener , GridLayout.RowsListener ,
        HasComponents.ComponentAttachListener, HasComponents.ComponentDetachListener {

    private static final long serialVersionUID = 1L;

    private Logger log = LoggerFactory.getLogger(ComponentHierarchy.class);

    /**
     * Fixed name placed in the generated icon URL for GenericAddon components in getComponentIcon.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";

    /**
     * Paint attribute sent instead of a full repaint while doNotRepaint is set. It tells the
     * client to keep the tree it has already rendered.
     */
    public static final String ATTRIBUTE_DO_NOT_REPAINT = "doNotRepaint";

    /**
     * During a light paint, this attribute carries the client key of the single selected item.
     */
    public static final String ATTRIBUTE_SELECTED_ID = "selectedId";

    /**
     * During a light paint, this attribute carries the map of client item keys to new captions
     * that setComponentName queued.
     */
    public static final String ATTRIBUTE_UPDATE_ITEM_CAPTIONS = "updateItemCaptions";

    /**
     * Captions of the top-level context menu items. Only Convert to and Wrap into have submenus.
     */
    private static final String CAPTION_REMOVE = "Remove";
    private static final String CAPTION_COPY = "Copy";
    private static final String CAPTION_CUT = "Cut";
    private static final String CAPTION_PASTE = "Paste";
    private static final String CAPTION_CONVERT = "Convert to";
    private static final String CAPTION_WRAP = "Wrap into";

    /**
     * Largest undo position before the oldest state is dropped. With historyIdx at 15 and 16
     * stored states, a new change removes the first state and appends the new one, so 16 states
     * remain.
     */
    private static final int MAX_HISTORY_SIZE = 15;

    /**
     * Each key is both a Convert to submenu caption and the lookup key the convert command uses,
     * so caption and key must match exactly. Guava's ImmutableMap keeps insertion order, so the
     * submenu lists the entries in this order. Each entry holds the target model class, the target
     * component class and a set of component classes that ConvertComponentInfo.isValid works with.
     */
    private final Map<String, ConvertComponentInfo> CONVERT_COMPONENT_INFOS =
            new ImmutableMap.Builder<String, ConvertComponentInfo>()
                    .put("GroupTable", new ConvertComponentInfo(GroupTableModel.class, GroupTable.class,
                            ImmutableSet.of(Table.class, TreeTable.class)))
                    .put("Table", new ConvertComponentInfo(TableModel.class, Table.class,
                            ImmutableSet.of(GroupTable.class, TreeTable.class)))
                    .put("TreeTable", new ConvertComponentInfo(TreeTableModel.class, TreeTable.class,
                            ImmutableSet.of(Table.class, GroupTable.class)))
                    .put("LinkButton", new ConvertComponentInfo(LinkButtonModel.class, LinkButton.class,
                            ImmutableSet.of(Button.class)))
                    .put("Button", new ConvertComponentInfo(ButtonModel.class, Button.class,
                            ImmutableSet.of(LinkButton.class)))
                    .put("HBox", new ConvertComponentInfo(HBoxModel.class, HBox.class,
                            ImmutableSet.of(VBox.class, HorizontalGroupBox.class, GroupBox.class, CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("VBox", new ConvertComponentInfo(VBoxModel.class, VBox.class,
                            ImmutableSet.of(HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("LookupPickerField", new ConvertComponentInfo(LookupPickerFieldModel.class, LookupPickerField.class, ImmutableSet.of(PickerField.class, LookupField.class, SearchPickerField.class)))
                    .put("PikerField", new ConvertComponentInfo(PickerFieldModel.class, PickerField.class, ImmutableSet.of(LookupPickerField.class, SearchPickerField.class, LookupField.class)))
                    .put("SearchPikerField", new ConvertComponentInfo(SearchPickerFieldModel.class, SearchPickerField.class, ImmutableSet.of(PickerField.class, LookupPickerField.class, LookupField.class)))
                    .put("LookupField", new ConvertComponentInfo(LookupFieldModel.class, LookupField.class, ImmutableSet.of(LookupPickerField.class, PickerField.class, SearchPickerField.class)))
                    .put("GroupBox", new ConvertComponentInfo(GroupBoxModel.class, GroupBox.class, ImmutableSet.of(HorizontalGroupBox.class, VBox.class, HBox.class, CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("HorizontalGroupBox", new ConvertComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class, ImmutableSet.of(GroupBox.class, HBox.class, VBox.class, CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("VerticalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class, ImmutableSet.of(HorizontalSplitPanel.class)))
                    .put("HorizontalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class, ImmutableSet.of(VerticalSplitPanel.class)))
                    .put("CssLayout", new ConvertComponentInfo(CssLayoutModel.class, CssLayout.class, ImmutableSet.of(VBox.class, HBox.class, FlowBox.class, GroupBox.class, HorizontalGroupBox.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("HorizontalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class, ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class, VerticalScrollBox.class)))
                    .put("VerticalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class, ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class, HorizontalScrollBox.class)))
                    .build();

    /**
     * Wrap into submenu entries. Each pairs the model class instantiated for the new container
     * with the editable component class created from it. As with conversion, the clicked caption
     * is the lookup key.
     */
    private final Map<String, WrapComponentInfo> WRAP_COMPONENT_INFOS = new ImmutableMap.Builder<String, WrapComponentInfo>()
            .put("Accordion", new WrapComponentInfo(AccordionModel.class, Accordion.class))
            .put("CssLayout", new WrapComponentInfo(CssLayoutModel.class, CssLayout.class))
            .put("FlowBox", new WrapComponentInfo(FlowBoxModel.class, FlowBox.class))
            .put("GroupBox", new WrapComponentInfo(GroupBoxModel.class, GroupBox.class))
            .put("HBox", new WrapComponentInfo(HBoxModel.class, HBox.class))
            .put("HorizontalGroupBox", new WrapComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class))
            .put("HorizontalScrollBox", new WrapComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class))
            .put("HorizontalSplitPanel", new WrapComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class))
            .put("TabSheet", new WrapComponentInfo(TabSheetModel.class, TabSheet.class))
            .put("VBox", new WrapComponentInfo(VBoxModel.class, VBox.class))
            .put("VerticalScrollBox", new WrapComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class))
            .put("VerticalSplitPanel", new WrapComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class))
            .build();

    public final String STYLE_NAME = "v-component-hierarchy";

    /**
     * Names of client variables that changeVariables reacts to. They carry the delete, copy, paste
     * and cut keyboard requests.
     */
    public static final String VAR_DELETE = "del";
    public static final String VAR_COPY = "copy";
    public static final String VAR_PASTE = "paste";
    public static final String VAR_CUT = "cut";

    /**
     * Property ids of the tree container. PROPERTY_ID holds each item's component id, and
     * PROPERTY_ICON holds the Resource used as its tree icon.
     */
    public final Object PROPERTY_ID = "id";
    public final Object PROPERTY_CAPTION = "caption";
    public final Object PROPERTY_ICON = "icon";

    /**
     * Marker value. A component whose getData() returns this exact object is skipped by both the
     * attach and the detach listener, so it never gets or loses a tree item on its own.
     */
    public static final Object IGNORE_CHANGE = new Object();

    private ComponentHierarchyDropHandler dropHandler;

    /**
     * Root of the designed screen. postInit builds the tree from it, and the drop criteria are
     * based on it.
     */
    RootComponent target;
    LayoutEditor editor;
    EditorTools tools;
    ComponentInheritanceUpdater inheritanceManager;
    private ScreenLayoutDesigner designer;
    private List<CustomComponent> customComponents;

    /**
     * Maps each component to its id. componentMap is its inverse, and setComponentId and
     * deleteComponentId update both maps together. Id lookups elsewhere use containsValue on this
     * map.
     */
    private HashMap<Component, String> idMap;
    private HashMap<String, Component> componentMap;
    /**
     * When true, the next paintContent sends only the selection and any queued captions instead of
     * the full tree. paintContent resets it afterwards.
     */
    private volatile boolean doNotRepaint;
    /**
     * Captions waiting to be pushed to the client, keyed by client item key. They are sent and
     * cleared by the next light paint.
     */
    private volatile Map<String, String> waitUpdatableItemCaptions;

    /**
     * Components the open context menu acts on. A right click replaces the list, and the menu
     * commands read it later.
     */
    private List<Component> contextClickTarget;

    /**
     * Serialized root layout models, oldest first. historyIdx points at the state currently shown.
     */
    private LinkedList<byte[]> historyStates;
    private int historyIdx;

    /**
     * True only while applyHistoryState rebuilds the layout. While it is set, saveHistoryState
     * records nothing, so the rebuild does not add states of its own.
     */
    private volatile boolean applyingHistoryState;

    /**
     * Builds an empty tree and wires it to the editor, designer and drop handler. Items are filled
     * in later by postInit, so postInit must be called before the tree shows anything.
     */
    @SuppressWarnings({"serial","unchecked"})
    ComponentHierarchy(RootComponent target, LayoutEditor editor, EditorTools tools,
                       ScreenLayoutDesigner designer, ComponentInheritanceUpdater inheritanceManager,
                       List<CustomComponent> customComponents) {

        this.idMap = new HashMap<>();
        this.componentMap = new HashMap<>();
        this.doNotRepaint = false;
        this.waitUpdatableItemCaptions = new HashMap<>();
        this.contextClickTarget = new ArrayList<>();
        this.historyStates = new LinkedList<>();
        this.historyIdx = 0;
        this.applyingHistoryState = false;

        this.target = target;
        this.editor = editor;
        this.tools = tools;
        this.designer = designer;
        this.customComponents = customComponents;
        // Registers for designer visibility changes; visibilityChanged then reselects the root
        // layout.
        this.designer.addListener(this);
        this.inheritanceManager = inheritanceManager;

        this.dropHandler = new ComponentHierarchyDropHandler(this, designer);

        // set the inner style STYLE_NAME
        setStyleName(STYLE_NAME);

        // now the immediate attribute
        setImmediate(true);


        // standard Tree Drag mode.
        setDragMode(TreeDragMode.NODE);

        // Multi-select with null selection disallowed makes getValue a Set. Every cast of getValue
        // to Set in this class depends on that.
        setNullSelectionAllowed(false);
        setMultiSelect(true);

        // new containers
        HierarchicalContainer container = new HierarchicalContainer();
        // Item ids are the Component objects themselves, and the hierarchical container keeps the
        // parent and sibling order shown in the tree.
        setContainerDataSource(container);

        // Add a container attribute for ID
        addContainerProperty(PROPERTY_ID, String.class, "");
        // Captions come only from setItemCaption and setComponentName, not from any container
        // property.
        setItemCaptionMode(ItemCaptionMode.EXPLICIT);
        // Add a container property to icon
        addContainerProperty(PROPERTY_ICON, Resource.class, null);
        setItemIconPropertyId(PROPERTY_ICON);
        // Generate style
        setItemStyleGenerator(new ItemStyleGenerator() {
            @Override
            public String getStyle(Tree tree, Object object) {
                Component component = (Component) object;
                if (component instanceof RootComponent) {
                    return "root";
                } else {
                    StringBuilder builder = new StringBuilder();
                    if (ComponentHelper.containsStyleName(component, "inherited")) {
                        builder.append("inherited");
                    } else if (ComponentHelper.containsStyleName(component, "modified")) {
                        builder.append("modified");
                    }
                    // An item counts as the last visible sibling when every sibling after it is an
                    // InternalPart. For siblings [A, B, X] where X is an InternalPart, B gets
                    // lastcont or lastcomp and A gets neither.
                    boolean childrenVisibleOnly = true;
                    List<Component> components = getComponents(component.getParent());
                    for (int i = components.indexOf(component) + 1; i < components.size(); i++) {
                        if (!(components.get(i) instanceof InternalPart)) {
                            childrenVisibleOnly = false;
                            break;
                        }
                    }
                    if (childrenVisibleOnly) {
                        addSpace(builder);
                        if (component instanceof ComponentContainer && !(component instanceof BlackBox)) {
                            builder.append("lastcont");
                        } else {
                            builder.append("lastcomp");
                        }
                    }
                    // A non-BlackBox container with no tree children gets customcont, which marks
                    // it as empty.
                    if (component instanceof HasComponents && !(component instanceof BlackBox)) {
                        Collection children = getChildren(object);
                        if (children == null || children.size() == 0 ) {
                            addSpace(builder);
                            builder.append("customcont");
                        }
                    }
                    // Items that cannot have children, such as leaves marked by
                    // setChildrenAllowed(false), get childless.
                    if (!areChildrenAllowed(object)) {
                        addSpace(builder);
                       builder.append("childless");
                    }
                    return builder.length() == 0 ? null : builder.toString();
                }
            }

            protected void addSpace(StringBuilder builder) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
            }

            // Sibling list used for the last-visible check. For a GridLayout parent the list is
            // its grid rows, and for a PopupButton it is only the popup component.
            private List<Component> getComponents(HasComponents parent) {
                if (parent == null) {
                    return Collections.emptyList();
                }
                if (parent instanceof GridLayout) {
                    GridLayout gridLayout = (GridLayout) parent;
                    List<Component> components = new ArrayList<>();
                    components.addAll(gridLayout.getGridRows());
                    return components;
                }
                if (parent instanceof PopupButton) {
                    return Lists.<Component>newArrayList(((PopupButton) parent).getPopupComponent());
                }
                return Lists.newArrayList(parent.iterator());
            }
        });

        // Add drag-and-drop support
        setDropHandler(dropHandler);

        // Add the right menu for nodes
        initContextMenu();

        // When the editor selects a component, the tree follows without a full repaint. The
        // identity check skips the update when that component is already the single selection.
        editor.addListener((LayoutEditor.ComponentSelectListener) component -> {
            if (getSingleSelected() != component) {
                setValueDoNotRepaint(component);
            }
        });

        // Deletion requested from the editor goes through the same path as the menu, so the same
        // refusal rules apply, and it records a history state.
        editor.addListener(new LayoutEditor.ComponentDeleteListener() {

            @Override
            public void componentDelete(Component component) {
                deleteComponent(component);
                screenChanged();
            }
        });
    }

    /**
     * Builds one context menu shared by all items. The commands act on the components stored by
     * setTargets during the last right click, and the right-click listener decides which items are
     * visible each time.
     */
    private void initContextMenu() {
        ContextMenu ctxMenu = new ContextMenu(this, false);

        MenuItem copyMi = ctxMenu.addItem(CAPTION_COPY, (Command & Serializable) selectedItem -> {
            copyComponentsToClipboard(getTargets());
        });
        MenuItem cutMi = ctxMenu.addItem(CAPTION_CUT, (Command & Serializable) selectedItem -> {
            if (copyComponentsToClipboard(getTargets())) {
                // Cut deletes only when the copy succeeded. copyComponentsToClipboard returns
                // false and leaves the clipboard untouched if any target is the root, a direct
                // child of it, or a grid row.
                getTargets().forEach(ComponentHierarchy.this::deleteComponent);
                screenChanged();
            }
        });
        MenuItem deleteMi = ctxMenu.addItem(CAPTION_REMOVE, (Command & Serializable) selectedItem -> {
            getTargets().forEach(ComponentHierarchy.this::deleteComponent);
            screenChanged();
        });
        MenuItem pasteMi = ctxMenu.addItem(CAPTION_PASTE, (Command & Serializable) selectedItem -> {
            pasteComponentsFromClipboard(getTarget());
        });
        MenuItem convertMi = ctxMenu.addItem(CAPTION_CONVERT, null);

        // One command serves every Convert to child. The clicked caption selects the
        // ConvertComponentInfo, and conversion applies to the first target only.
        Command convertCmd = (Command & Serializable) selectedItem -> {
            Component target = getTarget();
            ConvertComponentInfo info = CONVERT_COMPONENT_INFOS.get(selectedItem.getText());
            convertComponentTo(target, info.getCastToModelClass(), info.getCastToComponentClass());
        };
        for (String caption : CONVERT_COMPONENT_INFOS.keySet()) {
            convertMi.addItem(caption, convertCmd);
        }

        MenuItem wrapMi = ctxMenu.addItem(CAPTION_WRAP, null);

        Command wrapCmd = (Command & Serializable) selectedItem -> {
            List<Component> targets = getTargets();
            WrapComponentInfo info = WRAP_COMPONENT_INFOS.get(selectedItem.getText());
            wrapComponentInto(targets, info.getContainerModelClass(), info.getContainerClass());
        };

        for (String caption : WRAP_COMPONENT_INFOS.keySet()) {
            wrapMi.addItem(caption, wrapCmd);
        }

        // Runs on each right click over a component item. It picks the targets, hides every
        // top-level item, shows only those allowed for the targets, and opens the menu only if at
        // least one item ended up visible.
        addContextClickListener((ContextClickListener & Serializable) ((event) -> {
            TreeContextClickEvent treeEvent = (TreeContextClickEvent) event;
            if (treeEvent.getButton() == MouseButton.RIGHT && treeEvent.getItemId() instanceof Component) {
                Component targetItem = (Component) treeEvent.getItemId();
                List<Component> targets = new ArrayList<>();
                Set<Component> value = (Set<Component>) getValue();

                // If the clicked item is part of the selection, all selected items become targets.
                // Otherwise the clicked item alone is the target, but only when fewer than two
                // items are selected. With two or more selected and a click outside them, there
                // are no targets and no menu opens.
                if (value.contains(targetItem)) {
                    targets.addAll(value);
                } else if (value.size() < 2) {
                    targets.add(targetItem);
                }

                if (!targets.isEmpty()) {
                    setTargets(targets);
                    ctxMenu.getItems().forEach(i -> i.setVisible(false));

                    // Paste and Convert to are offered only for a single target. Paste is hidden
                    // on a GridLayout, and each conversion child is shown only when the target is
                    // not inherited or modified and isValid accepts it for the current screen.
                    if (targets.size() == 1) {
                        if (isPasteAllowed() && !(targetItem instanceof GridLayout)) {
                            pasteMi.setVisible(true);
                        }

                        convertMi.getChildren().forEach(i -> i.setVisible(false));

                        Screen screen = designer.getScreen();
                        for (MenuItem child : convertMi.getChildren()) {
                            ConvertComponentInfo info = CONVERT_COMPONENT_INFOS.get(child.getText());
                            if (!isComponentParent(targetItem) && info.isValid(targetItem, screen)) {
                                child.setVisible(true);
                                convertMi.setVisible(true);
                            }
                        }
                    }

                    // All three flags start true, and any one target can turn each of them off.
                    boolean allowDelete = true;
                    boolean allowWrap = true;
                    boolean allowCutAndCopy = true;

                    HasComponents parent = targets.get(0).getParent();

                    for (Component component : targets) {
                        boolean isTab = component instanceof Tab;
                        // True for a ButtonsPanel placed directly in a Table or in this package's
                        // Tree. Such a panel blocks wrap, copy and cut.
                        boolean canWrapIntoButtonsPanel = (component instanceof ButtonsPanel) && (component.getParent() instanceof Table || component.getParent() instanceof  com.telsaria.studio.ui.sd.layout.gui.impl.Tree);
                        boolean differentParent = component.getParent() != parent;
                        // Several targets inside a GridLayout cannot be wrapped together, but they
                        // can still be copied.
                        boolean gridLayoutComponent = targets.size() > 1 && component.getParent() instanceof GridLayout;

                        if (!checkComponent(component) || isComponentParent(component)) {
                            allowDelete = false;
                        }
                        if (!checkComponent(component) || isTab || canWrapIntoButtonsPanel || differentParent || gridLayoutComponent) {
                            allowWrap = false;
                        }
                        if (!checkComponent(component) || isTab || canWrapIntoButtonsPanel || differentParent) {
                            allowCutAndCopy = false;
                        }
                    }
                    deleteMi.setVisible(allowDelete);
                    wrapMi.setVisible(allowWrap);
                    copyMi.setVisible(allowCutAndCopy);
                    // Cut needs both copy and delete to be allowed, because it does both.
                    cutMi.setVisible(allowCutAndCopy && allowDelete);

                    // Split panel wrappers are listed only for one or two targets. A split panel
                    // holds at most two components.
                    if (allowWrap) {
                        wrapMi.getChildren().stream()
                                .filter(item -> item.getText().contains("SplitPanel"))
                                .forEach(item -> item.setVisible(targets.size() < 3));
                    }

                    ctxMenu.getItems().stream()
                            .filter(MenuItem::isVisible)
                            .findFirst()
                            .ifPresent(menuItem -> ctxMenu.open(treeEvent.getClientX(), treeEvent.getClientY()));
                }
            }
        }));
    }

    /**
     * First target, or null when none is set.
     */
    private Component getTarget() {
        return contextClickTarget.stream().findFirst().orElse(null);
    }

    private List<Component> getTargets() {
        return this.contextClickTarget;
    }

    private void setTargets(List<Component> items) {
        this.contextClickTarget = items;
    }

    /**
     * Replaces a component with one of another type that is built from the same model cast to a
     * new model class. The new component goes in the old one's slot: the same grid cell, or the
     * same index in an ordered layout.
     */
    private void convertComponentTo(final Component flowComponent,
                                    Class<? extends ComponentModel> castToModelClass,
                                    Class<? extends Component> componentClass) {
        ComponentModelMapper mapper = designer.getComponentModelMapper();
        ComponentModel model = mapper.getModel(flowComponent);
        if (model == null) {
            return;
        }

        ComponentModel castToModel = model.castTo(castToModelClass);

        HasComponents parent = flowComponent.getParent();

        // Stays -1 for parents that are not ordered layouts, and the private addComponent then
        // appends.
        int index = -1;
        if (parent instanceof AbstractOrderedLayout) {
            index = ((AbstractOrderedLayout) parent).getComponentIndex(flowComponent);
        }

        // The parent's expanded component id is saved before deletion so it can be applied to the
        // replacement later.
        String prevExpandedId = (String) GuiComponentProperties.EXPAND.getValue(parent);

        // Deleting first frees the old id in idMap, so addComponent can give the new component the
        // model's id unchanged rather than a suffixed copy. In a grid the old component stays
        // until replaceComponent swaps it for the new one in place.
        if (!(parent instanceof GridLayout)) {
            deleteComponent(flowComponent);
        }

        Component castedComponent = (Component) mapper.createEditableComponent(castToModel, componentClass);
        if (castedComponent instanceof Identifiable) {
            ((Identifiable) castedComponent).setComponentId(castToModel.getId());
        }
        // Table columns are carried over from the cast model. When the result is a GroupTable, the
        // datasource it references is retagged as groupDatasource in the screen, and the search
        // stops at the first datasource whose id matches.
        if (castedComponent instanceof Table) {
            PropertyValue dataColumns = castToModel.getProperty(GuiComponentProperties.TABLE_COLUMNS);
            if (dataColumns != null && dataColumns.getValue() != null) {
                ((Table) castedComponent).setColumns((TableColumns) dataColumns.getValue());
            }
            PropertyValue dataDataSource = castToModel.getProperty(GuiComponentProperties.TABLE_DATASOURCE);
            if (castedComponent instanceof GroupTable && dataDataSource != null && dataDataSource.getValue() != null) {
                String datasourceId = (String) dataDataSource.getValue();
                for (Datasource datasource : designer.getScreen().getAllDatasources()) {
                    if (Objects.equals(datasource.getId(), datasourceId)) {
                        datasource.setTagName("groupDatasource");
                        break;
                    }
                }
            }
        } else if (castedComponent instanceof HasOptionsDatasource && flowComponent instanceof HasOptionsDatasource) {
            String castedOptionsDatasource = ((HasOptionsDatasource) castedComponent).getOptionsDatasource();
            String sourceOptionsDatasource = ((HasOptionsDatasource) flowComponent).getOptionsDatasource();
            if (StringUtils.isBlank(castedOptionsDatasource) && StringUtils.isNotBlank(sourceOptionsDatasource)) {
                ComponentProperty optionsProperty = castedComponent instanceof LookupPickerField ?
                        GuiComponentProperties.LOOKUP_PICKER_OPTIONS_DATASOURCE :
                        GuiComponentProperties.LOOKUP_OPTIONS_DATASOURCE;
                try {
                    optionsProperty.setValue(castedComponent, sourceOptionsDatasource);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set optionsDatasource property to cast component");
                }
            }
        }

        // In a grid, replaceComponent keeps the cell and span. Other parents get the new component
        // at the saved index through the normal add path, which also applies the model id.
        if (parent instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) parent;
            gridLayout.replaceComponent(flowComponent, castedComponent);
        } else {
            addComponent(castedComponent, index, parent, castToModel);
        }

        expandItemsUp(castedComponent);

        // If the replacement has the id the parent expanded before, expand is written again so
        // that it names the new component. Failure is only logged.
        if (castedComponent instanceof Identifiable) {
            String castedId = ((Identifiable) castedComponent).getComponentId();
            if (Objects.equals(prevExpandedId, castedId)) {
                try {
                    GuiComponentProperties.EXPAND.setValue(parent, castedId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set expand property to parent");
                }
            }
        }

        screenChanged();
    }

    /**
     * Creates a new container of the given class, puts it where the first target was, and moves
     * all targets into it in list order. Callers pass targets that share one parent, as the
     * context menu requires.
     */
    private void wrapComponentInto(List<Component> targets,
                                   Class<? extends ComponentModel> containerModelClass,
                                   Class<? extends HasComponents> containerClass) {
        Component first = targets.stream().findFirst().orElseThrow(()->new IllegalArgumentException("No component to wrap"));
        ComponentModelMapper mapper = designer.getComponentModelMapper();
        ComponentModel model;
        try {
            model = containerModelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // The wrapper starts from a fresh default model, so it has no properties from the wrapped
        // components.
        HasComponents contentRoot = (HasComponents) mapper.createEditableComponent(model, containerClass);

        HasComponents parent = first.getParent();
        int index = -1;

        //handle gridLayout and splitPanels
        if ((parent instanceof GridLayout) || (parent instanceof AbstractSplitPanel)) {
            ComponentContainer componentContainer = (ComponentContainer) parent;
            componentContainer.replaceComponent(first, contentRoot);
        } else {
            //handle all other layouts
            if (parent instanceof AbstractOrderedLayout) {
                index = ((AbstractOrderedLayout) parent).getComponentIndex(first);
            }
            addComponent(contentRoot, index, parent);
        }

        // A TabSheet cannot take children directly. A single Tab with id tab, made unique if
        // taken, is added at position 0, and the targets go into that tab.
        if (contentRoot instanceof com.vaadin.ui.TabSheet) {
            Tab tab = (Tab) mapper.createEditableComponent(new TabModel(), Tab.class);
            setComponentId(tab, "tab", true);
            ((com.vaadin.ui.TabSheet) contentRoot).addTab(tab, "Tab", null, 0);
            contentRoot = tab;
        }

        String contentRootId = null;

        //add selected components to wrap component
        for (Component component : targets) {

            // The expand id and alignment are read before the target is removed from its old
            // parent, while both still describe it.
            String expandedCompId = (String) GuiComponentProperties.EXPAND.getValue(parent);
            Alignment alignment = null;

            if (parent instanceof AbstractOrderedLayout) {
                alignment = ((AbstractOrderedLayout) parent).getComponentAlignment(component);
            }

            // Targets are removed from ordinary containers here. In grids and split panels the
            // first target was already swapped out by replaceComponent.
            if ((parent instanceof ComponentContainer) && !(parent instanceof GridLayout) && !(parent instanceof AbstractSplitPanel)) {
                ((ComponentContainer) parent).removeComponent(component);
            }

            String componentId = null;

            if (component instanceof Identifiable && contentRoot instanceof Identifiable) {
                componentId = ((Identifiable) component).getComponentId();

                // When the target was its parent's expanded component, the wrapper gets an id
                // built from that id, an underscore and the model's XML name, made unique with
                // makeUniqueId. Only the first such target sets it, and tabs are skipped.
                if (StringUtils.isNotBlank(expandedCompId) &&
                        !(contentRoot instanceof Tab) && Objects.equals(expandedCompId, componentId) && contentRootId == null) {
                    contentRootId = makeUniqueId(contentRoot, componentId + "_" + model.getXmlName());
                    setComponentId(contentRoot, contentRootId, true);
                }
            }

            // Index -1 appends, so targets keep their list order inside the wrapper.
            addComponent(component, -1, contentRoot);

            if (alignment != null && contentRoot instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) contentRoot).setComponentAlignment(component, alignment);
            }

            // Expands the tree path down to the moved component so it stays visible.
            expandItemsUp(component);

            // Once both ids are known, the wrapper expands the moved component and the old parent
            // expands the wrapper, so the expand setting passes through the new level.
            if (componentId != null && contentRootId != null) {
                try {
                    GuiComponentProperties.EXPAND.setValue(contentRoot, componentId);
                    GuiComponentProperties.EXPAND.setValue(parent, contentRootId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set expand property");
                }
            }
        }
        screenChanged();
    }

    /**
     * Structural guard used by the context menu. It returns false for the root, any direct child
     * of the root, any child of a Panel, grid rows and the initial layout. Such components cannot
     * be deleted, wrapped, copied or cut from the menu.
     */
    private boolean checkComponent(Component component) {
        boolean isRootOrParentRoot = component instanceof RootComponent || component.getParent() instanceof RootComponent;
        boolean isParentIsPanel = component.getParent() instanceof Panel;
        boolean isGridRow = component instanceof GridRow;
        boolean isInitialLayout = component instanceof InitialLayout;

        return !isRootOrParentRoot && !isParentIsPanel && !isGridRow && !isInitialLayout;
    }

    /**
     * True when the component carries the inherited or modified style name, which marks it as
     * coming from an ancestor screen. Such components are not deleted, converted or cut.
     */
    public boolean isComponentParent(Component component) {
        return ComponentHelper.containsStyleName(component, "inherited") || ComponentHelper.containsStyleName(component, "modified");
    }

    /**
     * Builds the tree items for the root component and selects the first component if nothing is selected.
     */
    public void postInit() {
        // Registers listeners on the whole tree and adds all items from the root. If nothing is
        // selected afterwards, the root's first child is selected and expanded, so the root must
        // have at least one child.
        updateSubtree(target, null, true);
        if(((Set)getValue()).isEmpty()) {
            Component defaultValue = (Component) target.iterator().next();
            setValue(ImmutableSet.of(defaultValue));
            expandItemsRecursively(defaultValue);
        }
    }

    /**
     * Deletes the component from the layout.
     */
    public void deleteComponent(Component component) {
        // Refusals return silently: grid rows, components inherited or modified by style or by
        // model state, the root and its direct children, and children of a Panel or LoginForm.
        if((component instanceof GridRow) || (isComponentParent(component))) {
            return;
        }
        ComponentModel model = designer.getComponentModelMapper().getModel(component);
        if(model.getInheritanceState() == InheritanceState.PARENT || model.getInheritanceState() == InheritanceState.MODIFIED) {
            return;
        }
        if((component instanceof RootComponent) || (component.getParent() instanceof RootComponent)) {
            return;
        }
        Object newValue = null;
        if (component.getParent() instanceof Panel || component.getParent() instanceof LoginForm) {
            return;
        } else if (component.getParent() instanceof ComponentContainer) {
            ComponentContainer ac = (ComponentContainer) component.getParent();

            // The next selection is chosen before removal, while the item is still in the tree
            // container. It is the next sibling in the tree, else the previous one, else the
            // parent.
            HierarchicalContainer hc = (HierarchicalContainer) getContainerDataSource();
            Object treeParent = hc.getParent(component);
            List<Object> siblings = new ArrayList<Object>(treeParent != null
                    ? hc.getChildren(treeParent) : hc.rootItemIds());
            int siblingIndex = siblings.indexOf(component);
            if (siblingIndex >= 0 && siblingIndex + 1 < siblings.size())
                newValue = siblings.get(siblingIndex + 1);
            else if (siblingIndex > 0)
                newValue = siblings.get(siblingIndex - 1);
            else
                newValue = ac;

            // After a removal from a GridLayout, compress is called on it.
            ac.removeComponent(component);
            if (ac instanceof GridLayout) {
                ((GridLayout) ac).compress();
            }

            // Ids of the whole removed subtree are released, so new components can take them.
            deleteComponentIdRecursively(component);
            // The chosen neighbour is selected only if it is still a tree item. Otherwise the
            // selection falls back to the owner of an InternalPart container, or to the container
            // itself. For siblings [a, b, c], deleting b selects c, deleting c selects b, and
            // deleting an only child selects its container.
            if (containsId(newValue)) {
                setValue(ImmutableSet.of(newValue));
            } else if (ac instanceof InternalPart) {
                setValue(ImmutableSet.of(((InternalPart) ac).getOwner()));
            } else {
                setValue(ImmutableSet.of(ac));
            }
        }
        // On an extending screen, inheritance markers are recomputed after every deletion that
        // gets this far, so styles such as modified stay current.
        if (tools.isScreenExtends()) {
            inheritanceManager.updateComponentInheritance(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * Containers that implement Container are walked through getOwnComponents. Other HasComponents
     * are walked through their iterator.
     */
    private void deleteComponentIdRecursively(Component component) {
        deleteComponentId(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getOwnComponents()) {
                deleteComponentIdRecursively(child);
            }
        } else if (component instanceof HasComponents) {
            for (Component child : ((HasComponents) component)) {
                deleteComponentIdRecursively(child);
            }
        }
    }

    /**
     * Removes the component's entry from both id maps. Components that are not Identifiable were
     * never registered, so nothing is removed for them.
     */
    private void deleteComponentId(Component component) {
        if (component != null && component instanceof Identifiable) {
            String id = idMap.remove(component);
            if (id != null) {
                componentMap.remove(id);
            }
        }
    }

    /**
     * Copies the provided components to the clipboard.
     *
     * @param items Components collection
     * @return return true if all components could be copied
     */
    public boolean copyComponentsToClipboard(Collection<Component> items) {
        // All or nothing: any root, root child or grid row makes it return false before the
        // clipboard is set, and the previous content stays. Otherwise each model is serialized in
        // iteration order and the clipboard is replaced.
        ComponentModelMapper modelMapper = designer.getComponentModelMapper();
        Clipboard clipboard = designer.getClipboard();

        byte[][] rawModels = new byte[items.size()][];
        int i = 0;

        for (Component item : items) {
            if ((item instanceof RootComponent) || (item.getParent() instanceof RootComponent) || (item instanceof GridRow) ) {
                return false;
            } else {
                ComponentModel model = modelMapper.getModel(item);
                byte[] rawModel = ComponentModelMapper.serializeModel(model);
                rawModels[i++] = rawModel;
            }
        }

        clipboard.setContent(rawModels, ComponentModel.class);

        markAsDirty();

        return true;
    }

    /**
     * Only the stored states are cleared, and historyIdx keeps its value. The next
     * saveHistoryState then restarts the list, either through the empty-list branch or through the
     * branch for an index past the end.
     */
    public void clearHistoryStates() {
        historyStates.clear();
    }

    /**
     * Trigger when screen changed
     */
    public void screenChanged() {
        // Records the state before analysis, so undo can return to it. Every edit path that should
        // be undoable calls this once at its end.
        saveHistoryState();
        designer.analyzeLayout();
    }

    /**
     * Serializes the current root layout and adds it to the history unless it equals the state it
     * would follow. Nothing is recorded while a state is being applied, when there is no Layout
     * root, or when the layout is inherited.
     */
    private void saveHistoryState() {
        if (applyingHistoryState) {
            return;
        }
        Layout layout = getLayout();
        if (layout != null && !isComponentParent(layout)) {
            ComponentModelMapper modelMapper = designer.getComponentModelMapper();
            byte[] layoutModel = ComponentModelMapper.serializeModel(modelMapper.getModel(layout));
            // First state of an empty history becomes index 0.
            if (historyIdx == 0 && historyStates.isEmpty()) {
                historyStates.addFirst(layoutModel);
                historyIdx = 0;
            } else if (historyIdx >= historyStates.size()) {
                if (!equalsHistoryState(layoutModel, historyStates.size() - 1)) {
                    if (historyStates.size() >= MAX_HISTORY_SIZE) {
                        historyStates.removeFirst();
                    }
                    historyStates.addLast(layoutModel);
                    historyIdx = historyStates.size() - 1;
                }
            } else {
                // The usual case is a new edit. States after historyIdx are discarded, so redo is
                // lost, and then the new state is appended. With states [s0, s1, s2] and
                // historyIdx 1, s2 is removed, s3 is appended and historyIdx becomes 2.
                if (!equalsHistoryState(layoutModel, historyIdx)) {

                    if (historyIdx != historyStates.size() - 1) {
                        while (historyIdx < historyStates.size() - 1) {
                            historyStates.removeLast();
                        }
                    }

                    // Once historyIdx reaches 15, the oldest state is dropped and the index is
                    // left unchanged, so after the append it points at the new last entry.
                    if (historyIdx >= MAX_HISTORY_SIZE) {
                        historyStates.removeFirst();
                    } else if (historyStates.size() > MAX_HISTORY_SIZE * 3) {
                        historyStates.removeLast();
                        historyIdx++;
                    } else {
                        historyIdx++;
                    }
                    historyStates.addLast(layoutModel);
                }
            }
            updateNavigateButtons();
        }
    }

    /**
     * Back is enabled when an earlier state exists, and forward when a later one exists. Nothing
     * happens while no visual designer is attached.
     */
    private void updateNavigateButtons() {
        VisualDesigner visualDesigner = designer.getVisualDesigner();
        if (visualDesigner == null) {
            return;
        }
        visualDesigner.setBackBtnEnabled(!historyStates.isEmpty() && historyIdx > 0);
        visualDesigner.setForwardBtnEnabled(!historyStates.isEmpty() && historyIdx < historyStates.size() - 1);
    }

    /**
     * Any index outside the list counts as unequal, so the caller records the state.
     */
    private boolean equalsHistoryState(byte[] state, int index) {
        if (index >= 0 && index < historyStates.size()) {
            return Arrays.equals(state, historyStates.get(index));
        }
        return false;
    }

    /**
     * Applies the next state and moves the index only if that succeeds, so a rejected state leaves
     * the history position unchanged.
     */
    public void redo() {
        if (!historyStates.isEmpty() && historyIdx < historyStates.size() - 1) {
            byte[] state = historyStates.get(historyIdx + 1);
            if (!applyHistoryState(state)) {
                return;
            }
            historyIdx++;
            updateNavigateButtons();
            designer.analyzeLayout();
            markAsDirty();
        }
    }

    /**
     * Mirror of redo: the index moves back only after the earlier state was applied.
     */
    public void undo() {
        if (!historyStates.isEmpty() && historyIdx > 0) {
            byte[] state = historyStates.get(historyIdx - 1);
            if (!applyHistoryState(state)) {
                return;
            }
            historyIdx--;
            updateNavigateButtons();
            designer.analyzeLayout();
            markAsDirty();
        }
    }

    /**
     * Rebuilds the current layout in place from a stored state. The existing Layout object is
     * kept, its own components are deleted, and the components of a freshly built layout are moved
     * into it. States that are not root layout models, or a missing Layout root, return false
     * without changes.
     */
    private boolean applyHistoryState(byte[] state) {
        ComponentModel model = ComponentModelMapper.unserializeModel(state);
        if (!(model instanceof RootLayoutModel)) {
            return false;
        }
        Layout newLayout;
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        applyingHistoryState = true;
        try {

            // The component list is copied before the loop because deleteComponent changes it
            // during the loop.
            for (GuiComponent component : new ArrayList<>(layout.getOwnComponents())) {
                deleteComponent(component);
            }
            ComponentModelMapper modelMapper = designer.getComponentModelMapper();
            newLayout = (Layout) modelMapper.createEditableComponent(model);
            // Each moved component gets a new random internal id, so it is not mixed up with the
            // components just deleted. Its model supplies the id and alignment through
            // addComponent.
            for (GuiComponent component : new ArrayList<>(newLayout.getOwnComponents())) {
                component.setInternalId(UUID.randomUUID());
                addComponent(component, -1, layout, modelMapper.getModel(component));
            }
            // Properties of the root itself are copied from the rebuilt layout, because the root
            // object is reused rather than replaced.
            applyLayoutProperties(layout, newLayout, model);
        } finally {
            applyingHistoryState = false;
        }

        expandItemsRecursively(layout);

        setValue(ImmutableSet.of(layout));

        if (tools.isScreenExtends()) {
            inheritanceManager.updateComponentInheritance(tools.getAncestorModel(), tools.getRootComponent());
        }
        return true;
    }

    private void applyLayoutProperties(Layout layout, Layout newLayout, ComponentModel model) {
        try {
            PropertyValue expandProperty = model.getProperty(GuiComponentProperties.EXPAND);
            // A state without an expand property clears expand on the live layout with an empty
            // string.
            GuiComponentProperties.EXPAND.setValue(layout, expandProperty == null ? "" : expandProperty.getValue());
            GuiComponentProperties.MARGIN.setValue(layout, GuiComponentProperties.MARGIN.getValue(newLayout));
            GuiComponentProperties.SPACING.setValue(layout, GuiComponentProperties.SPACING.getValue(newLayout));
            GuiComponentProperties.STYLE_NAME.setValue(layout, GuiComponentProperties.STYLE_NAME.getValue(newLayout));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.error("Failed to apply layout properties", e);
        }
    }

    /**
     * The clipboard can hold other kinds of content, so paste is offered only when it holds
     * component models.
     */
    private boolean isPasteAllowed() {
        Clipboard clipboard = designer.getClipboard();
        return !clipboard.isEmpty() && clipboard.getType() == ComponentModel.class;
    }

    /**
     * Adds the components from the clipboard to the screen, relative to the given component.
     *
     * @param baseComponent Destination component.
     */
    public void pasteComponentsFromClipboard(Component baseComponent) {
        // Each stored model is built into a new editable component with a fresh internal id and
        // added relative to baseComponent. Ids that are already taken get suffixes through
        // setComponentId.
        Clipboard clipboard = designer.getClipboard();
        if (clipboard.isEmpty() || clipboard.getType() != ComponentModel.class) {
            return;
        }
        List<Component> components = new ArrayList<>();

        byte[][] rawModels = clipboard.getContent();

        for (byte[] rawModel : rawModels) {
            ComponentModel model = ComponentModelMapper.unserializeModel(rawModel);

            Component component = designer.getComponentModelMapper().createEditableComponent(model);
            if (component instanceof Identifiable) {
                ((Identifiable) component).setInternalId(UUID.randomUUID());
            }
            addComponent(component, -1, baseComponent, model);
            components.add(component);
        }
        // One history state covers the whole paste. The pasted components are then copied again,
        // replacing the clipboard with their current models.
        screenChanged();
        copyComponentsToClipboard(components);
    }

    /**
     * Adds components to the layout component
     *
     * @param target component the new component is added into or next to
     */
    public void addComponent(Component component, int index, Component target, @Nullable ComponentModel model) {
        // Inserts a component relative to target. A GridRow target fills the first placeholder
        // cell in that row. A container that accepts the component receives it at index. Any other
        // target gets the component placed after it in the target's parent. Refusals show a
        // message and leave the layout unchanged.
        if (target instanceof InternalGridLayout || target instanceof InternalHorizontalLayout) {
            if (target.getParent() == null) {
                tools.getApp().showMessage("Layout error", "InternalGridLayout has not parent component");
                return;
            }
            target = target.getParent();
        }
        // Both inheritance checks happen before any id is assigned, so a refused component takes
        // no id.
        if (!InheritanceChecks.isEffectivelyInherited(target)) {
            tools.getApp().showNotification("Element can not be overridden");
            return;
        }
        if (component != null && !InheritanceChecks.isAllowedInside(target, component)) {
            tools.getApp().showNotification(String.format("Element with the same name(%s) already exists in layout", component.getClass().getSimpleName()));
            return;
        }
        if (component instanceof Tab && !(target instanceof TabSheet)) {
            tools.getApp().showMessage("Layout error", "Cannot add component here");
            return;
        }

        // A non-blank model id is applied first. If another component already uses it,
        // setComponentId replaces it with a generated one instead of failing.
        if (model != null) {
            String componentId = model.getId();
            if (component instanceof Identifiable && StringUtils.isNotBlank(componentId)) {
                setComponentId(component, componentId, true);
            }
        }

        // Scans the row's cells left to right and replaces the first LayoutPlaceHolder. The flag
        // stays 0 when the row has no free placeholder.
        if (target instanceof GridRow) {
            GridRow row = (GridRow) target;
            GridLayout gridLayout = row.getParent();

            int rowIndex = gridLayout.getGridRows().indexOf(row);
            int placed = 0;
            for (int i = 0; i < gridLayout.getColumns(); i++) {
                Component comp = gridLayout.getComponent(i, rowIndex);
                if (comp instanceof LayoutPlaceHolder) {
                    gridLayout.replaceComponent(comp, component);
                    placed = 1;
                    break;
                }
            }
            if (placed == 0) {
                tools.getApp().showMessage("Layout error", "There is no space in this row");
                return;
            }
        } else if ((target instanceof HasComponents) && checkPopupButtonVersion(target) &&
                (!(target instanceof SelectiveContainer) || ((SelectiveContainer) target).canContain(component))) {
            // Only here is the caller's index used. SelectiveContainer can refuse the component
            // type, and a PopupButton is a valid container only when checkPopupButtonVersion
            // allows it.
            HasComponents container = (HasComponents) target;
            try {
                addComponent(component, index, container);
            } catch (UnsupportedOperationException e) {
                handleExceptionOnAddition(e);
                return;
            }
        } else {
            // Target is a leaf or a refused container, so the component goes beside it in the
            // target's parent.
            HasComponents parent = target.getParent();
            if (parent instanceof GridLayout) {
                GridLayout gridLayout = (GridLayout) parent;
                Area area = gridLayout.getComponentArea(target);
                // Search starts at the cell right of the target's area, on its bottom row. In a
                // 3-column grid, a target spanning columns 0 to 2 of row 0 gives column 3, which
                // wraps to row 1, column 0.
                int column = area.getColumn2() + 1;
                int row = area.getRow2();

                // past the last column, continue in the next row
                if (column == gridLayout.getColumns()) {
                    row++;
                    column = 0;
                }

                // Skip the occupied cells
                while (gridLayout.getComponent(column, row) != null && !(gridLayout.getComponent(column, row) instanceof LayoutPlaceHolder)) {
                    column++;
                    if (column == gridLayout.getColumns()) {
                        row++;
                        column = 0;
                    }
                    if (row >= gridLayout.getRows())
                        break;
                }

                // The scan skips cells held by real components and stops past the last row. If the
                // chosen cell is then refused, the grid's own addComponent picks a position.
                try {
                    gridLayout.addComponent(component, column, row);
                } catch (OverlapsException ex) {
                    // cell is occupied, let the layout choose the position
                    gridLayout.addComponent(component);
                } catch (OutOfBoundsException ex) {
                    // target position is out of range, let the layout choose the position
                    gridLayout.addComponent(component);
                }

                if (model != null) {
                    String alignmentAttr = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignmentAttr != null) {
                        // The model stores alignment as a number string that is passed to Vaadin's
                        // Alignment bitmask constructor. Text that is not a number makes parseInt
                        // throw.
                        int compAlignment = Integer.parseInt(alignmentAttr);
                        gridLayout.setComponentAlignment(component, new Alignment(compAlignment));
                    }
                }
            } else if (parent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout ol = (AbstractOrderedLayout) parent;

                // Append behind the current component
                int idx = ol.getComponentIndex(target);
                try {
                    // Inserted right after the target. A target at index 2 puts the new component
                    // at 3.
                    ol.addComponent(component, idx + 1);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    return;
                }

                if (model != null) {
                    String alignmentAttr = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignmentAttr != null) {
                        int compAlignment = Integer.parseInt(alignmentAttr);
                        ol.setComponentAlignment(component, new Alignment(compAlignment));
                    }
                }
            } else {
                // Other parents get the component appended, or placed at index through the private
                // overload.
                try {
                    addComponent(component, index, parent);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    return;
                }
            }
        }

        // select the added component
        setValue(ImmutableSet.of(component));

        // The new component is selected first, then inheritance markers are recomputed for
        // extending screens.
        if (tools.isScreenExtends()) {
            inheritanceManager.updateComponentInheritance(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * Shows a layout error, with the exception text added after a period when it has any.
     */
    private void handleExceptionOnAddition(UnsupportedOperationException e) {
        String message = "Cannot add component here";
        if (StringUtils.isNotBlank(e.getMessage())) {
            message += ". " + e.getMessage();
        }
        tools.getApp().showMessage("Layout error", message);
    }

    /**
     * Low-level insert with no checks. A ScrollBoxPanel passes the component to its internal
     * layout, and any parent that is not a ComponentContainer is ignored. The index is used only
     * when it is inside the current child count and the parent is an ordered layout. Index 5 with
     * 3 children appends.
     */
    private void addComponent(Component component, int index, HasComponents parent) {
        ComponentContainer container;
        if (parent instanceof ScrollBoxPanel) {
            container = ((ScrollBoxPanel) parent).getInternalLayout();
        } else if (parent instanceof ComponentContainer) {
            container = (ComponentContainer) parent;
        } else {
            return;
        }
        if (index >= 0 && index < container.getComponentCount() && parent instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) parent).addComponent(component, index);
        } else {
            container.addComponent(component);
        }
    }

    public EditorTools getEditorTools() {
        return tools;
    }

    /**
     * Every selection change through this override also expands the ancestors of the first
     * selected item, so it is scrolled into reach.
     */
    @Override public void setValue(Object newValue) {
        super.setValue(newValue);
        expandNewItem(newValue);
    }

    /**
     * Selects without a full client repaint when all ancestors are already expanded. If any
     * ancestor is collapsed, a normal setValue runs instead, so the tree is repainted with the
     * path opened.
     */
    public void setValueDoNotRepaint(Object newValue) {
        Object parent = getParent(newValue);
        boolean collapsed = false;
        while (parent != null) {
            if (!isExpanded(parent)) {
                collapsed = true;
                break;
            }
            parent = getParent(parent);
        }
        if (collapsed) {
            doNotRepaint = false;
            setValue(ImmutableSet.of(newValue));
        } else {
            doNotRepaint = true;
            super.setValue(ImmutableSet.of(newValue));
        }
    }

    /**
     * Only the first element of a selection Set is revealed. Each ancestor that has children is
     * expanded up to the top item.
     */
    private void expandNewItem(Object newValue) {
        Object selected = null;
        if (newValue instanceof Set) {
            Iterator iterator = ((Set) newValue).iterator();
            if (iterator.hasNext()) {
                selected = iterator.next();
            }
        } else {
            selected = newValue;
        }
        if (selected != null) {
            Object parent = getParent(selected);
            while (parent != null && hasChildren(parent)) {
                expandItem(parent);
                parent = getParent(parent);
            }
        }
    }

    /**
     * The root and the top layout have fixed names. A placeholder is resolved to its instance, and
     * any other component returns its tree caption.
     */
    public String getComponentName(Component component) {
        if (component instanceof RootComponent) {
            return "Root";
        } else if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        } else if (component instanceof Layout) {
            return "layout";
        }
        return (String) getItemCaption(component);
    }

    /**
     * Returns the registered id, or null. With create set and no id registered yet, a fresh id is
     * generated from the class and registered.
     */
    public String getComponentId(Component component, boolean create) {
        if (component instanceof RootComponent) {
            return "Root";
        } else if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        } else if (component instanceof Layout) {
            return "layout";
        }
        String componentId = idMap.get(component);
        if (componentId == null && create) {
            componentId = generateId(component);
            setComponentId(component, componentId, false);
        }
        return componentId;
    }

    /**
     * Icons are class resources named after the component class, or after the class named by its
     * AliasComponent annotation. Custom components share the unknown-component icon, and generic
     * add-ons get a URL built from the current page location.
     */
    protected Resource getComponentIcon(Component component) {
        Class componentClass = component.getClass();

        if (component instanceof EmptyContainerPlaceHolder) {
            componentClass = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        }

        if (componentClass.isAnnotationPresent(AliasComponent.class)) {
            componentClass = ((AliasComponent) componentClass.getAnnotation(AliasComponent.class)).value();
        }

        designer.getApp();

        if (componentClass == GenericAddon.class) {
            return new ExternalResource(Page.getCurrent().getLocation() + "resource-icon-" + ADDON_ICON + "-hierarchy", "image/png");
        }

        CustomComponent customComponent = null;
        for (CustomComponent c : customComponents) {
            if (componentClass.getCanonicalName().equals(c.getComponentClassName())) {
                customComponent = c;
                break;
            }
        }

        if (customComponent != null) {
            return new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");
        } else {
            return new ClassResource(String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.png",componentClass.getCanonicalName()));
        }
    }

    /**
     * Returns the given id, or a newly generated one if the id is already taken by another component.
     *
     * @param component component
     * @param componentId id
     * @return unique id
     */
    public String makeUniqueId(Component component, String componentId) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        // The id is changed only when a different component already holds it. A component checking
        // its own id keeps it. If button is taken, the result is button_1, or button_2 when
        // button_1 is also taken.
        if (!ObjectUtils.equals(componentId, idMap.get(component)) && componentId != null && idMap.containsValue(componentId)) {
            componentId = generateId(component, componentId);
        }
        return componentId;
    }

    /**
     * Assign an ID to a component.
     *
     * @param component      component
     * @param componentId component id
     */
    public void setComponentId(Component component, String componentId, boolean generateUniqueIdIfTaken) {
        // Registers componentId for the component in both maps, in the tree item and on the
        // component itself. Setting the id it already has does nothing, and null removes the
        // registration.
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        String oldName = idMap.get(component);
        if (ObjectUtils.equals(componentId, oldName)) {
            return;
        }
        // When the id is taken, the replacement is built from the component's class name, not from
        // the requested id. Without generateUniqueIdIfTaken, an IllegalArgumentException is thrown
        // and nothing changes.
        if (componentId != null && idMap.containsValue(componentId)) {
            if (!generateUniqueIdIfTaken)
                throw new IllegalArgumentException("Name taken");

            componentId = generateId(component);
        }

        // The old entry is removed before the new one is stored, so the two maps stay inverse to
        // each other.
        componentMap.remove(oldName);
        idMap.remove(component);

        if (componentId != null) {
            componentMap.put(componentId, component);
            idMap.put(component, componentId);
        }

        // Components without a tree item yet only get the map entries. Their item reads the id
        // when it is created.
        Item item = getItem(component);

        if (item != null) {
            item.getItemProperty(PROPERTY_ID).setValue(componentId);
        }

        if (component instanceof Identifiable) {
            ((Identifiable) component).setComponentId(componentId);
        }
    }

    public void setComponentName(Component component, String name, boolean updateOnClient) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        if (name.equals(getItemCaption(component))) {
            return;
        }
        // With updateOnClient, the new caption is queued under the item's client key and a light
        // paint is requested, so the client only renames the item.
        if (updateOnClient) {
            doNotRepaint = true;
            String key = itemIdMapper.key(component);
            waitUpdatableItemCaptions.put(key, name);
        }
        setItemCaption(component, name);
    }

    public void setComponentName(Component component, String name) {
        setComponentName(component, name, false);
    }

    /**
     * Appends the smallest free suffix starting at 1. For save, that is save_1 unless taken, then
     * save_2, and so on.
     */
    private String generateId(Component component, String componentId) {
        int nextIndex = 1;
        String newId = componentId + "_" + nextIndex++;
        while (idMap.containsValue(newId)) {
            newId = componentId + "_" + nextIndex++;
        }
        return newId;
    }

    /**
     * The base is the DisplayName annotation value, a frame tag for IFrame, or the simple class
     * name, lowercased and then suffixed. An unannotated class FooBox gives foobox_1.
     */
    private String generateId(Component component) {
        Class componentClass = component.getClass();
        DisplayName ann = (DisplayName) componentClass.getAnnotation(DisplayName.class);
        String componentId;
        if (ann == null) {
            componentId = componentClass.getSimpleName();
        } else if(componentClass == IFrame.class) {
            componentId = InheritanceChecks.getFrameTag(false);
        } else {
            componentId = ann.value();
        }
        componentId = componentId.toLowerCase();

        int nextIndex = 1;
        String newId = componentId + "_" + nextIndex++;
        while (idMap.containsValue(newId)) {
            newId = componentId + "_" + nextIndex++;
        }
        return newId;
    }

    @Override
    public void componentAttachedToContainer(ComponentAttachEvent event) {
        // Adds a tree item for each component attached to a watched container, places it under the
        // matching tree parent and in the matching order, then follows its subtree. Plain panels,
        // placeholders, unsuitable internal parts, already-shown placeholder instances and
        // IGNORE_CHANGE components are skipped.
        final HasComponents container = event.getContainer();
        if (container instanceof Panel && !(container instanceof ScrollBox)) {
            return;
        }

        Component newComponent = event.getAttachedComponent();
        if (newComponent instanceof LayoutPlaceHolder) {
            return;
        }
        if ((newComponent instanceof InternalPart) && !((InternalPart) newComponent).isSuitableFor(container)) {
            return;
        }
        if ((newComponent instanceof EmptyContainerPlaceHolder) && getItem(((EmptyContainerPlaceHolder) newComponent).getInstance()) != null) {
            return;
        }

        if ((newComponent instanceof AbstractComponent) && ((AbstractComponent) newComponent).getData() == IGNORE_CHANGE) {
            return;
        }

        // Children of an InternalPart hang under that part's owner in the tree, so the internal
        // part never shows up as a node.
        Component root = null;
        if (container instanceof InternalPart) {
            root = ((InternalPart) container).getOwner();
        }

        Item item = addItem(newComponent);

        String componentId = getComponentId(newComponent, false);
        item.getItemProperty(PROPERTY_ID).setValue(componentId);

        if (StringUtils.isNotBlank(componentId)) {
            setComponentName(newComponent, getComponentId(newComponent, false));
        } else {
            setComponentName(newComponent, ComponentModelMapper.getComponentSimpleName(newComponent));
        }

        // getComponentName reads back the caption just set, except that a Layout gets the fixed
        // caption layout.
        setItemCaption(newComponent, getComponentName(newComponent));

        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(newComponent));

        // In a grid, the tree parent is the GridRow of the component's top row.
        if (container instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) container;
            int row = gridLayout.getComponentArea(newComponent).getRow1();
            GridRow gridRow = gridLayout.getGridRows().get(row);
            setParent(newComponent, gridRow);
        } else {
            setParent(newComponent, root == null ? container : root);
        }

        // The tree position follows the container position (in a grid, among the real components
        // of its row). The item is moved after the tree sibling at index - 1, or to the front when
        // it comes first.
        int index = 0;
        List<Component> children = container instanceof ScrollBoxPanel ? Lists.<Component>newArrayList(((ScrollBoxPanel) container).getInternalLayout()) : Lists.<Component>newArrayList(container);
        for (Component child : children) {
            if (child == newComponent)
                break;
            else if (!(container instanceof GridLayout) || !(child instanceof LayoutPlaceHolder
                    || ((GridLayout) container).getComponentArea(child).getRow1()
                    != ((GridLayout) container).getComponentArea(newComponent).getRow1()))
                index++;
        }

        HierarchicalContainer hc = (HierarchicalContainer) getContainerDataSource();

        if (index > 0) {
            Collection parentChildren;
            if (container instanceof GridLayout) {
                GridLayout gridLayout = (GridLayout) container;
                int row = gridLayout.getComponentArea(newComponent).getRow1();
                GridRow gridRow = gridLayout.getGridRows().get(row);
                parentChildren = hc.getChildren(gridRow);
            } else {
                parentChildren = hc.getChildren(root == null ? container : root);
            }

            int i = 0;
            if (parentChildren != null) {
                for (Object prevComponent : parentChildren) {
                    if (i == index - 1) {
                        hc.moveAfterSibling(newComponent, prevComponent);
                        break;
                    }
                    i++;
                }
            }
        } else {
            hc.moveAfterSibling(newComponent, null);
        }

        // Nested containers are registered and filled recursively. Custom components, BlackBox
        // components and leaves are marked as unable to have children.
        if (newComponent instanceof HasComponents && !(newComponent instanceof com.vaadin.ui.CustomComponent) && !(newComponent instanceof BlackBox)) {
            HasComponents subContainer = (HasComponents) newComponent;
            updateSubtree(subContainer, null, true);
        } else {
            setChildrenAllowed(newComponent, false);
        }

        // Expands up from the tree parent, so the new item becomes visible.
        expandItemsUp(root == null ? container : root);
    }

    /**
     * Expands the given component and each ancestor, stopping before the RootComponent.
     */
    private void expandItemsUp(Component root) {
        Component parent = root;
        while (!(parent instanceof RootComponent) && parent != null) {
            expandItem(parent);
            parent = parent.getParent();
        }
    }

    /**
     * Removes the item for a detached component and, for a container, also detaches listeners and
     * removes items across its subtree. IGNORE_CHANGE components keep their items.
     */
    @Override
    public void componentDetachedFromContainer(ComponentDetachEvent event) {
        Component detached = event.getDetachedComponent();
        if ((detached instanceof AbstractComponent) && ((AbstractComponent) detached).getData() == IGNORE_CHANGE) {
            return;
        }
        removeItem(detached);
        if (detached instanceof HasComponents) {
            updateSubtree((HasComponents) detached, null, false);
        }
    }

    /**
     * Walks a container and, when attach is true, registers this tree as a listener and adds
     * items, or reverses both when attach is false. newContainer, if given, replaces oldContainer
     * as the tree parent of the direct children that get items. The root registers on its root
     * container, and BlackBox contents are never shown.
     */
    private void updateSubtree(HasComponents oldContainer, @Nullable HasComponents newContainer, boolean attach) {
        if (oldContainer instanceof BlackBox) {
            return;
        }
        if (oldContainer instanceof HasComponents.ComponentAttachDetachNotifier || oldContainer instanceof RootComponent) {
            HasComponents.ComponentAttachDetachNotifier notifier = oldContainer instanceof RootComponent ?
                    ((RootComponent) oldContainer).getRoot() : (HasComponents.ComponentAttachDetachNotifier) oldContainer;
            if (attach) {
                notifier.addComponentAttachListener(this);
                notifier.addComponentDetachListener(this);
            } else {
                notifier.removeComponentAttachListener(this);
                notifier.removeComponentDetachListener(this);
            }
        }
        // The content of a plain panel gets its own item unless it is an InternalPart. In that
        // case its children are hung directly under the panel.
        if (oldContainer instanceof Panel && !(oldContainer instanceof ScrollBoxPanel)) {
            HasComponents panelRoot = (HasComponents) ((Panel) oldContainer).getContent();
            if (attach) {
                if (!(panelRoot instanceof InternalPart)) {
                    Item item = addItem(panelRoot);
                    item.getItemProperty(PROPERTY_ID).setValue(getComponentId(panelRoot, false));
                    setItemCaption(panelRoot, getComponentName(panelRoot));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(panelRoot));
                    setParent(panelRoot, newContainer == null ? oldContainer : newContainer);
                }
            } else {
                removeItem(panelRoot);
            }
            updateSubtree(panelRoot, panelRoot instanceof InternalPart ? oldContainer : null, attach);
        }

        // Only the top-left cell of each area is handled, so a component spanning several columns
        // or rows is added once, in its first row.
        if (oldContainer instanceof GridRow) {
            GridRow row = (GridRow) oldContainer;
            GridLayout gridLayout = row.getParent();
            int index = gridLayout.getGridRows().indexOf(row);
            int columns = gridLayout.getColumns();
            for (int i = 0; i < columns; i++) {
                Component component = gridLayout.getComponent(i, index);
                Area area = gridLayout.getComponentArea(component);
                if (area.getRow1() == index && area.getColumn1() == i) {
                    if (component instanceof Modeled) {
                        if (!(component instanceof LayoutPlaceHolder)) {
                            if (attach) {
                                Item item = addItem(component);
                                item.getItemProperty(PROPERTY_ID).setValue(getComponentId(component, false));
                                setItemCaption(component, getComponentName(component));
                                item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));
                                setParent(component, newContainer == null ? oldContainer : newContainer);
                            } else {
                                removeItem(component);
                            }
                            if ((component instanceof HasComponents) && !(component instanceof BlackBox) && !(component instanceof com.vaadin.ui.CustomComponent)) {
                                HasComponents subContainer = (HasComponents) component;
                                updateSubtree(subContainer, null, attach);
                            } else {
                                if (attach) {
                                    setChildrenAllowed(component, false);
                                }
                            }
                        }
                    }
                }
            }
        } else if (oldContainer instanceof GridLayout) {
            // Each grid row becomes a tree item under the grid and is filled through its own
            // GridRow pass. The row listener keeps items in step with later row changes.
            GridLayout gridLayout = (GridLayout) oldContainer;
            for (GridRow row : gridLayout.getGridRows()) {
                if (attach) {
                    Item item = addItem(row);

                    String componentId = getComponentId(row, false);
                    item.getItemProperty(PROPERTY_ID).setValue(componentId);

                    if (StringUtils.isNotBlank(componentId)) {
                        setComponentName(row, componentId);
                    } else {
                        setComponentName(row, ComponentModelMapper.getComponentSimpleName(row));
                    }

                    setItemCaption(row, getComponentName(row));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(row));
                    setParent(row, newContainer == null ? oldContainer : newContainer);
                } else {
                    removeItem(row);
                }
                updateSubtree(row, null, attach);
            }
            if (attach) {
                gridLayout.addRowListener(this);
            } else {
                gridLayout.removeRowListener(this);
            }
        } else {
            // Children are read from a ScrollBoxPanel's content, from the composition root of the
            // RootComponent, or, for a PopupButton, from its single popup component.
            HasComponents subContainer = oldContainer;
            if (oldContainer instanceof ScrollBoxPanel) {
                subContainer = (ScrollBoxPanel) oldContainer;
                subContainer = (HasComponents) ((ScrollBoxPanel) subContainer).getContent();
            }
            if (oldContainer instanceof RootComponent) {
                subContainer = (Panel) ((RootComponent) oldContainer).getCompositionRoot();
            }

            Collection<Component> iterable;
            if (oldContainer instanceof PopupButton) {
                iterable = Lists.<Component>newArrayList(((PopupButton) oldContainer).getPopupComponent());
            } else {
                iterable = Lists.newArrayList(subContainer.iterator());
            }

            for (Component component : iterable) {
                // Only Modeled components other than placeholders get items. The same rules as for
                // grid cells decide about recursion and the childless marker.
                if (component instanceof Modeled) {
                    if (!(component instanceof LayoutPlaceHolder)) {
                        if (attach) {
                            Item item = addItem(component);
                            item.getItemProperty(PROPERTY_ID).setValue(getComponentId(component, false));
                            setItemCaption(component, getComponentName(component));
                            item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));
                            setParent(component, newContainer == null ? oldContainer : newContainer);
                        } else {
                            removeItem(component);
                        }
                        if ((component instanceof HasComponents) && !(component instanceof BlackBox) && !(component instanceof com.vaadin.ui.CustomComponent)) {
                            subContainer = (HasComponents) component;
                            updateSubtree(subContainer, null, attach);
                        } else {
                            if (attach) {
                                setChildrenAllowed(component, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up a component by its registered id, or returns null.
     */
    public Component getComponent(String componentId) {
        return componentMap.get(componentId);
    }

    /**
     * Drop criterion that matches only the root item.
     */
    public ClientSideCriterion getIsRootCriterion() {
        return new TargetItemIs(this, target);
    }

    /**
     * Drop criterion that matches the root item and items one level below it.
     */
    public ClientSideCriterion getIsChildOfRootCriterion() {
        return new TargetInSubtree(this, target, 1);
    }

    /**
     * Handles keyboard requests from the client after the standard Tree variables. Delete acts on
     * the whole selection and records one history state. Copy, cut and paste act only when exactly
     * one item is selected.
     */
    @Override
    public void changeVariables(final Object source, final Map<String, Object> variables) {
        super.changeVariables(source, variables);

        if(variables.containsKey(VAR_DELETE)) {
            Set<Component> selected = (Set<Component>) getValue();
            for (Component component : selected) {
                deleteComponent(component);
            }
            if (!selected.isEmpty()) {
                screenChanged();
            }
        }

        if (variables.containsKey(VAR_COPY)) {
            Component selected = getSingleSelected();
            if (selected != null) {
                copyComponentsToClipboard(ImmutableSet.of(selected));
            }
        }

        // Cut skips inherited or modified components before copying.
        if (variables.containsKey(VAR_CUT)) {
            Component selected = getSingleSelected();
            if (selected != null && !isComponentParent(selected)) {
                copyComponentsToClipboard(ImmutableSet.of(selected));
                deleteComponent(selected);
                screenChanged();
            }
        }

        if (variables.containsKey(VAR_PASTE)) {
            Component selected = getSingleSelected();
            if (selected != null) {
                pasteComponentsFromClipboard(selected);
            }
        }
    }

    /**
     * When the designer shows this tree again, the top container of the root is selected.
     */
    @Override
    public void visibilityChanged(boolean visible) {
        if(visible)
            setValue(ImmutableSet.of(target.getRoot()));
    }

    /**
     * A new grid row gets its item, name, id and icon and is hung under the grid. Filling its
     * cells is left to the attach events of those components.
     */
    @Override
    public void rowAdded(GridLayout gridLayout, GridRow row, int rowIndex) {
        Item item = addItem(row);
        setComponentName(row, ComponentModelMapper.getComponentSimpleName(row));
        item.getItemProperty(PROPERTY_ID).setValue(getComponentId(row, false));
        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(row));
        setParent(row, gridLayout);
    }

    @Override
    public void rowRemoved(GridLayout gridLayout, GridRow row) {
        removeItem(row);
    }

    /**
     * Top container of the root when it is a Layout, otherwise null. History and undo/redo do
     * nothing without it.
     */
    @Nullable
    public Layout getLayout() {
        ComponentContainer cmp = target.getRoot();
        return cmp instanceof Layout ? ((Layout) cmp) : null;
    }

    /**
     * Rebuilds the grid's tree after its cells were reordered. Each real component is moved under
     * the row of its top-left cell, and spanned cells are skipped so each component is handled
     * once.
     */
    @Override
    public void childrenOrderUpdated(GridLayout gridLayout) {
        int rows = gridLayout.getRows();
        int columns = gridLayout.getColumns();

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                Component component = gridLayout.getComponent(j, i);
                if (component != null && !(component instanceof LayoutPlaceHolder)) {
                    Area area = gridLayout.getComponentArea(component);
                    if (area.getRow1() == i && area.getColumn1() == j) {
                        setParent(component, gridLayout.getGridRows().get(i));
                    }
                }
            }
        }
    }

    /**
     * Moves each row item after the one before it, and row 0 to the front, so the tree order
     * matches the grid's row list.
     */
    @Override
    public void rowOrderChanged(GridLayout gridLayout) {
        HierarchicalContainer treeContainer = (HierarchicalContainer) getContainerDataSource();
        for (int i = 0; i < gridLayout.getGridRows().size(); i++) {
            Component row = gridLayout.getGridRows().get(i);
            Component previous = null;
            if (i > 0) {
                previous = gridLayout.getGridRows().get(i - 1);
            }
            treeContainer.moveAfterSibling(row, previous);
        }
    }

    public ComponentInheritanceUpdater getInheritanceManager() {
        return inheritanceManager;
    }

    public EditorTools getTools() {
        return tools;
    }

    /**
     * A light paint sends only flags, the selected key and queued captions when doNotRepaint is
     * set; otherwise the full tree is sent. The finally block resets the flag, so only the paint
     * right after it was set is light.
     */
    @Override
    public void paintContent(PaintTarget target) {
        try {
            if (doNotRepaint) {
                target.addAttribute(ATTRIBUTE_DO_NOT_REPAINT, true);
                String itemId = itemIdMapper.key(getSingleSelected());
                // The selected key is left out when that item has a caption waiting.
                if (isUpdateItemSelected(itemId)) {
                    target.addAttribute(ATTRIBUTE_SELECTED_ID, itemId);
                }
                if (!waitUpdatableItemCaptions.isEmpty()) {
                    target.addAttribute(ATTRIBUTE_UPDATE_ITEM_CAPTIONS, waitUpdatableItemCaptions);
                    // Queued captions are sent once and then cleared.
                    waitUpdatableItemCaptions.clear();
                }
            } else {
                super.paintContent(target);
            }
        } finally {
            doNotRepaint = false;
        }
    }

    /**
     * Returns false when the item's caption is still waiting to be sent, and true otherwise,
     * including when nothing is waiting.
     */
    private boolean isUpdateItemSelected(String itemId) {
        if (waitUpdatableItemCaptions.isEmpty()) {
            return true;
        }
        for (String key : waitUpdatableItemCaptions.keySet()) {
            if (Objects.equals(itemId, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single selected component, or null when zero or several are selected.
     */
    private Component getSingleSelected() {
        Set<Component> selected = (Set<Component>) getValue();
        return selected.size() == 1 ? selected.iterator().next() : null;
    }
    /**
     * Non-PopupButton targets always pass. A PopupButton accepts children only when the current
     * project's base group is supported; without a Project lookup it is accepted.
     */
    private boolean checkPopupButtonVersion(Component container){
        if(!(container instanceof PopupButton)){
            return true;
        }
        Project project = tools.getApp().lookup(Project.class);
        if(project != null){
            if(!ProjectGroups.isSupportedGroup(project.getBaseProjectsGroup())){
                return false;
            }
        }
        return true;
    }
}
