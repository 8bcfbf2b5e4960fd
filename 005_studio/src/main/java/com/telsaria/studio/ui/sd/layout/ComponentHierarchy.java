/*
 * Shows the component tree of the screen layout being edited as a Vaadin Tree whose item ids are
 * the live components, and keeps it in step by listening to attach and detach events on the
 * containers it walks. Component ids are held in two maps that setComponentId and
 * deleteComponentId keep in sync. Context-menu commands and client variables copy, cut, paste,
 * remove, convert and wrap components through addComponent and deleteComponent, then call
 * screenChanged, which stores a serialized layout snapshot for undo and redo. The tree stays empty
 * until postInit walks the root after construction.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.sd.InheritanceManager;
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
import com.telsaria.studio.ui.util.UiHelper;
import com.vaadin.addon.contextmenu.ContextMenu;
import com.vaadin.addon.contextmenu.Menu;
import com.vaadin.addon.contextmenu.MenuItem;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.ContextClickEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Resource;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;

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
 * Serves as the attach/detach listener for the containers it shows, as the designer's visibility
 * listener and as the row listener of grid layouts, so tree items follow changes made to the
 * component containers.
 */
public class ComponentHierarchy extends Tree implements HasComponents.ComponentAttachListener, HasComponents.ComponentDetachListener, ScreenLayoutDesigner.VisibilityChangeListener, GridLayout.RowsListener {
    private static final long serialVersionUID = 1L;

    private Logger log = LoggerFactory.getLogger(ComponentHierarchy.class);

    /**
     * Part of the URL built in getComponentIcon for GenericAddon items, placed between a
     * resource-icon- prefix and a -hierarchy suffix.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";
    /**
     * Attribute names written by paintContent in light paint mode: a flag, the client key of the
     * selected item, and the map of captions waiting to be sent.
     */
    public static final String ATTRIBUTE_DO_NOT_REPAINT = "doNotRepaint";
    public static final String ATTRIBUTE_SELECTED_ID = "selectedId";
    public static final String ATTRIBUTE_UPDATE_ITEM_CAPTIONS = "updateItemCaptions";

    private final static String CAPTION_REMOVE = "Remove";
    private final static String CAPTION_COPY = "Copy";
    private final static String CAPTION_CUT = "Cut";
    private final static String CAPTION_PASTE = "Paste";
    /**
     * Captions of the two parent items whose submenus list the keys of CONVERT_COMPONENT_INFOS and
     * WRAP_COMPONENT_INFOS.
     */
    private final static String CAPTION_CONVERT = "Convert to";
    private final static String CAPTION_WRAP = "Wrap into";

    /**
     * Limit consulted by saveHistoryState when trimming snapshots; the trace there shows how it
     * bounds the list.
     */
    private static final int MAX_HISTORY_SIZE = 15;

    /**
     * Convert submenu table. Each key is both a submenu caption and the lookup key used when that
     * item is clicked, so caption and key must stay identical. Each value gives the model class
     * and component class to convert into, plus a set of related component classes. Whether a
     * right-clicked component may take an entry is decided by ConvertComponentInfo.isValid.
     * ImmutableMap keeps builder order, so the submenu lists the entries in this order.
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
                            ImmutableSet.of(VBox.class, HorizontalGroupBox.class, GroupBox.class, CssLayout.class,
                                    VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("VBox", new ConvertComponentInfo(VBoxModel.class, VBox.class,
                            ImmutableSet.of(HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class,
                                    VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("LookupPickerField", new ConvertComponentInfo(LookupPickerFieldModel.class, LookupPickerField.class,
                            ImmutableSet.of(PickerField.class, LookupField.class, SearchPickerField.class)))
                    .put("PikerField", new ConvertComponentInfo(PickerFieldModel.class, PickerField.class,
                            ImmutableSet.of(LookupPickerField.class, SearchPickerField.class, LookupField.class)))
                    .put("SearchPikerField", new ConvertComponentInfo(SearchPickerFieldModel.class, SearchPickerField.class,
                            ImmutableSet.of(PickerField.class, LookupPickerField.class, LookupField.class)))
                    .put("LookupField", new ConvertComponentInfo(LookupFieldModel.class, LookupField.class,
                            ImmutableSet.of(LookupPickerField.class, PickerField.class, SearchPickerField.class)))
                    .put("GroupBox", new ConvertComponentInfo(GroupBoxModel.class, GroupBox.class,
                            ImmutableSet.of(HorizontalGroupBox.class, VBox.class, HBox.class, CssLayout.class,
                                    VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("HorizontalGroupBox", new ConvertComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class,
                            ImmutableSet.of(GroupBox.class, HBox.class, VBox.class, CssLayout.class,
                                    VerticalScrollBox.class, HorizontalScrollBox.class)))
                    .put("VerticalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class,
                            ImmutableSet.of(HorizontalSplitPanel.class)))
                    .put("HorizontalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class,
                            ImmutableSet.of(VerticalSplitPanel.class)))
                    .put("CssLayout", new ConvertComponentInfo(CssLayoutModel.class, CssLayout.class,
                            ImmutableSet.of(VBox.class, HBox.class, FlowBox.class, GroupBox.class, HorizontalGroupBox.class,
                                    VerticalScrollBox.class,  HorizontalScrollBox.class)))
                    .put("HorizontalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class,
                            ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class,
                                    VerticalScrollBox.class)))
                    .put("VerticalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class,
                            ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class,
                                    HorizontalScrollBox.class))).build();

    /**
     * Wrap submenu table, keyed by caption like CONVERT_COMPONENT_INFOS. Each value names the
     * container model class and the container component class built from it. wrapComponentInto
     * creates the model class through its no-argument constructor.
     */
    private final Map<String, WrapComponentInfo> WRAP_COMPONENT_INFOS =
            new ImmutableMap.Builder<String, WrapComponentInfo>()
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
                    .put("VerticalSplitPanel", new WrapComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class)).build();

    public final String STYLE_NAME = "v-component-hierarchy";

    /**
     * Names of variables the client may send. changeVariables runs delete, copy, cut or paste
     * whenever the matching key is present, whatever its value.
     */
    public static final String VAR_DELETE = "del";
    public static final String VAR_COPY = "copy";
    public static final String VAR_PASTE = "paste";
    public static final String VAR_CUT = "cut";

    /**
     * Container property ids: the id property holds the component id for the client, and the icon
     * property feeds the item icon.
     */
    public final Object PROPERTY_ID = "id";
    public final Object PROPERTY_CAPTION = "caption";
    public final Object PROPERTY_ICON = "icon";

    /**
     * Marker compared by identity with AbstractComponent.getData(). Attach and detach events for a
     * component carrying it are ignored, so such changes leave the tree unchanged.
     */
    public static final Object IGNORE_CHANGE = new Object();

    /**
     * Created with this tree and the designer, and installed in the constructor after the item
     * style generator.
     */
    private ComponentHierarchyDropHandler dropHandler;

    /**
     * Root of the edited screen. postInit walks it, getLayout reads its root container and the
     * drop criteria refer to it.
     */
    RootComponent target;
    LayoutEditor editor;
    EditorTools tools;

    InheritanceManager inheritanceManager;

    /**
     * Supplies the model mapper, the clipboard, the screen and the visual designer.
     * customComponents decides which classes get the generic unknown-component icon.
     */
    private ScreenLayoutDesigner designer;
    private List<CustomComponent> customComponents;

    /**
     * Two-way id registry: idMap maps a component to its id and componentMap maps the id back.
     * setComponentId refuses or renames an id that is already present, so each id belongs to one
     * component.
     */
    private HashMap<Component, String> idMap = new HashMap<>();
    private HashMap<String, Component> componentMap = new HashMap<>();

    /**
     * When true, the next paintContent sends only the selection key and pending captions instead
     * of the whole tree; paintContent resets it afterwards.
     */
    private volatile boolean doNotRepaint = false;
    /**
     * Captions changed in light mode, keyed by the client-side item key from itemIdMapper. The
     * next light paint flushes and clears them.
     */
    private volatile Map<String, String> waitUpdatableItemCaptions = new HashMap<>();

    /**
     * Components the last right-click applies to. The list is set just before the context menu
     * opens and read by the menu commands.
     */
    private List<Component> contextClickTarget = new ArrayList<>();

    /**
     * Serialized layout snapshots for undo and redo; historyIdx is the position of the state now
     * shown. applyingHistoryState blocks saving while a snapshot is restored, because the restore
     * itself deletes and adds components.
     */
    private LinkedList<byte[]> historyStates = new LinkedList<>();
    private int historyIdx = 0;
    private volatile boolean applyingHistoryState = false;

    /**
     * Wires the collaborators, configures the tree and its data container, and registers the
     * selection and delete listeners on the editor. No items exist until postInit is called.
     */
    ComponentHierarchy(RootComponent target, LayoutEditor editor, EditorTools tools, ScreenLayoutDesigner designer,
                       InheritanceManager inheritanceManager, List<CustomComponent> customComponents) {
        this.target = target;
        this.editor = editor;
        this.tools = tools;
        this.designer = designer;
        this.customComponents = customComponents;
        // The cast selects the VisibilityChangeListener overload of addListener, because this
        // class implements several listener interfaces.
        this.designer.addListener((ScreenLayoutDesigner.VisibilityChangeListener) this);
        this.inheritanceManager = inheritanceManager;

        dropHandler = new ComponentHierarchyDropHandler(this, designer);
        setStyleName(STYLE_NAME);

        // Sends selection changes to the server as soon as they happen.
        setImmediate(true);

        setDragMode(TreeDragMode.NODE);

        // Multi-select makes the value a Set, which every cast of getValue() to Set in this class
        // assumes. Null selection is refused.
        setNullSelectionAllowed(false);
        setMultiSelect(true);

        // Item ids in this container are the Component objects themselves, so parents and order
        // here mirror the component tree.
        setContainerDataSource(new HierarchicalContainer());

        addContainerProperty(PROPERTY_ID, String.class, "");
        // Captions are explicit and set through setItemCaption rather than taken from a property.
        // Icons come from PROPERTY_ICON.
        setItemCaptionMode(ItemCaptionMode.EXPLICIT);
        addContainerProperty(PROPERTY_ICON, Resource.class, null);
        setItemIconPropertyId(PROPERTY_ICON);

        // Builds the CSS class list for each node. The root component gets root. Others get
        // inherited or modified, lastcont or lastcomp when no later non-InternalPart sibling
        // exists, customcont for a container with no child items, and childless where children are
        // not allowed. Example: an inherited container that is last among its siblings and has no
        // child items gets inherited lastcont customcont.
        setItemStyleGenerator(new ItemStyleGenerator() {
            @Override
            public String getStyle(Tree source, Object itemId) {
                // Item ids are components, so the cast holds for every item.
                Component c = (Component) itemId;

                if (c instanceof RootComponent) {
                    return "root";
                }

                StringBuilder styleName = new StringBuilder();

                if (ComponentHelper.containsStyleName(c, "inherited")) {
                    styleName.append("inherited");
                } else if (ComponentHelper.containsStyleName(c, "modified")) {
                    styleName.append("modified");
                }

                // Siblings come from the component's real parent, not from the tree. Later
                // siblings that are InternalPart do not count, so a component followed only by
                // internal parts is still last. With no parent the list is empty, indexOf gives -1
                // and the node counts as last.
                HasComponents parent = c.getParent();
                List<Component> components = getComponents(parent);

                int idx = components.indexOf(c);
                boolean isLast = true;
                for (int i = idx + 1; i < components.size(); i++) {
                    if (!(components.get(i) instanceof InternalPart)) {
                        isLast = false;
                        break;
                    }
                }
                if (isLast) {
                    addSpace(styleName);
                    if (c instanceof ComponentContainer && !(c instanceof BlackBox)) {
                        styleName.append("lastcont");
                    } else {
                        styleName.append("lastcomp");
                    }
                }

                // A BlackBox is excluded because updateSubtree does not walk into it, so it never
                // shows child items.
                if (c instanceof HasComponents && !(c instanceof BlackBox)) {
                    Collection<?> children = getChildren(itemId);
                    if (children == null || children.size() == 0) {
                        addSpace(styleName);
                        styleName.append("customcont");
                    }
                }

                if (!areChildrenAllowed(itemId)) {
                    addSpace(styleName);
                    styleName.append("childless");
                }

                return styleName.length() == 0 ? null : styleName.toString();
            }

            protected void addSpace(StringBuilder styleName) {
                if (styleName.length() > 0) {
                    styleName.append(" ");
                }
            }

            // For a grid the siblings are its GridRow objects, matching the rows the tree shows
            // under it. For a PopupButton the only child is its popup component.
            private List<Component> getComponents(HasComponents parent) {
                if (parent == null) {
                    return Collections.emptyList();
                } else if (parent instanceof GridLayout) {
                    GridLayout gridLayout = (GridLayout) parent;
                    List<Component> gridRows = new ArrayList<Component>();
                    gridRows.addAll(gridLayout.getGridRows());

                    return gridRows;
                } else if (parent instanceof PopupButton) {
                    return Lists.<Component>newArrayList(((PopupButton) parent).getPopupComponent());
                }
                return Lists.newArrayList(parent.iterator());
            }
        });

        setDropHandler(dropHandler);

        initContextMenu();

        // Mirrors the editor's selection into the tree with the light repaint. The identity check
        // stops an unchanged selection from being set again.
        editor.addListener((LayoutEditor.ComponentSelectListener) c -> {
            if (getSingleSelected() != c)
                setValueDoNotRepaint(c);
        });
        // Deletion requested in the editor goes through the same guarded deleteComponent.
        // screenChanged then records a history state and reanalyzes the layout.
        editor.addListener(new LayoutEditor.ComponentDeleteListener() {
            @Override
            public void componentDelete(Component c) {
                deleteComponent(c);
                screenChanged();
            }
        });
    }

    /**
     * Builds the context menu once with every item. The right-click listener below decides on each
     * click which items are visible and stores the targets that the commands then act on.
     */
    private void initContextMenu() {
        ContextMenu contextMenu = new ContextMenu(this, false);

        // The Serializable intersection cast makes the lambda serializable, so the menu can be
        // serialized with the rest of the component state.
        MenuItem copyItem = contextMenu.addItem(CAPTION_COPY, (Menu.Command & Serializable) e -> {
            copyComponentsToClipboard(getTargets());
        });

        // Cut deletes only after the copy succeeded. Copy returns false when any target is the
        // root, a direct child of the root or a GridRow.
        MenuItem cutItem = contextMenu.addItem(CAPTION_CUT, (Menu.Command & Serializable) e -> {
            if (copyComponentsToClipboard(getTargets())) {
                getTargets().forEach(this::deleteComponent);
                screenChanged();
            }
        });

        // deleteComponent silently skips protected targets. screenChanged still runs, but
        // saveHistoryState adds nothing when the snapshot equals the current one.
        MenuItem removeItem = contextMenu.addItem(CAPTION_REMOVE, (Menu.Command & Serializable) e -> {
            getTargets().forEach(this::deleteComponent);
            screenChanged();
        });

        // Pastes into the first target only; Paste is shown just for a single target.
        MenuItem pasteItem = contextMenu.addItem(CAPTION_PASTE, (Menu.Command & Serializable) e -> {
            pasteComponentsFromClipboard(getTarget());
        });

        // The parent item has no command. Each submenu item shares convertCommand, which looks up
        // the clicked item's text in CONVERT_COMPONENT_INFOS.
        final MenuItem convertItem = contextMenu.addItem(CAPTION_CONVERT, null);
        Menu.Command convertCommand = (Menu.Command & Serializable) selectedItem -> {

            // getTarget returns the first context target; Convert is only offered when there is
            // exactly one.
            Component target = getTarget();
            ConvertComponentInfo convertInfo = CONVERT_COMPONENT_INFOS.get(selectedItem.getText());

            convertComponentTo(target, convertInfo.getCastToModelClass(), convertInfo.getCastToComponentClass());
        };
        for (String s : CONVERT_COMPONENT_INFOS.keySet()) {
            convertItem.addItem(s, convertCommand);
        }

        // Same pattern as Convert, but the shared wrapCommand acts on all targets.
        final MenuItem wrapItem = contextMenu.addItem(CAPTION_WRAP, null);
        Menu.Command wrapCommand = (Menu.Command & Serializable) selectedItem -> {

            List<Component> targets = getTargets();
            WrapComponentInfo wrapInfo = WRAP_COMPONENT_INFOS.get(selectedItem.getText());

            wrapComponentInto(targets, wrapInfo.getContainerModelClass(), wrapInfo.getContainerClass());
        };
        for (String s : WRAP_COMPONENT_INFOS.keySet()) {
            wrapItem.addItem(s, wrapCommand);
        }

        // Decides the targets and the visible items on each right-click of a component item. If
        // the clicked item is selected, every selected item is a target. Otherwise only the
        // clicked item is a target, and only when fewer than two items are selected. Example: with
        // A and B selected, right-clicking C gives no targets and no menu.
        addContextClickListener((ContextClickEvent.ContextClickListener & Serializable) event -> {
            // Events from this Tree carry the clicked item id, which the cast exposes.
            TreeContextClickEvent treeEvent = (TreeContextClickEvent) (Object) event;
            if (treeEvent.getButton() == MouseEventDetails.MouseButton.RIGHT) {
                if (treeEvent.getItemId() instanceof Component) {
                    Component target = (Component) treeEvent.getItemId();

                    List<Component> targets = new ArrayList<>();
                    Set<Component> selected = (Set) getValue();

                    if (selected.contains(target)) {
                        targets.addAll(selected);
                    } else if (selected.size() < 2) {
                        targets.add(target);
                    }

                    if (!targets.isEmpty()) {
                        setTargets(targets);
                        // Every top-level item is hidden first, then each one is shown again only
                        // if the rules below allow it. Paste and Convert are considered only for a
                        // single target.
                        contextMenu.getItems().forEach(menuItem -> menuItem.setVisible(false));

                        if (targets.size() == 1) {
                            // Paste needs component models on the clipboard and a target other
                            // than a GridLayout.
                            if (isPasteAllowed() && !(target instanceof GridLayout)) {
                                pasteItem.setVisible(true);
                            }
                            // A convert entry is shown when the target is neither inherited nor
                            // modified and its ConvertComponentInfo accepts the target. The parent
                            // item appears as soon as any entry does.
                            convertItem.getChildren().forEach(menuItem -> menuItem.setVisible(false));

                            Screen screen = designer.getScreen();

                            for (MenuItem item : convertItem.getChildren()) {
                                ConvertComponentInfo convertInfo = CONVERT_COMPONENT_INFOS.get(item.getText());

                                if (!isComponentParent(target) && convertInfo.isValid(target, screen)) {
                                    item.setVisible(true);
                                    convertItem.setVisible(true);
                                }
                            }
                        }

                        // Each flag stays true only if every target passes. Remove is refused for
                        // components checkComponent rejects and for inherited or modified ones.
                        // Wrap is refused for components checkComponent rejects, for tabs, for a
                        // ButtonsPanel inside a Table or Tree, for targets with different parents,
                        // and for several grid cells at once. Copy follows the wrap rules but
                        // allows several grid cells.
                        boolean removeAllowed = true;
                        boolean wrapAllowed = true;
                        boolean copyAllowed = true;

                        // The first target's parent is the reference for the same-parent rule.
                        Component targetParent = targets.get(0).getParent();
                        for (Component t : targets) {
                            boolean isTab = t instanceof Tab;
                            boolean isInnerButtonsPanel = t instanceof ButtonsPanel
                                    && (t.getParent() instanceof Table || t.getParent() instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tree);
                            boolean hasAnotherParent = t.getParent() != targetParent;
                            boolean isGridMultiselectContent = targets.size() > 1 && t.getParent() instanceof GridLayout;

                            if (!checkComponent(t) || isComponentParent(t)) {
                                removeAllowed = false;
                            }
                            if (!checkComponent(t) || isTab || isInnerButtonsPanel || hasAnotherParent || isGridMultiselectContent) {
                                wrapAllowed = false;
                            }
                            if (!checkComponent(t) || isTab || isInnerButtonsPanel || hasAnotherParent) {
                                copyAllowed = false;
                            }
                        }

                        removeItem.setVisible(removeAllowed);
                        wrapItem.setVisible(wrapAllowed);
                        copyItem.setVisible(copyAllowed);
                        // Cut is both a copy and a removal, so it needs both permissions.
                        cutItem.setVisible(copyAllowed && removeAllowed);

                        // Split panel entries are shown only for one or two targets, because a
                        // split panel holds at most two components.
                        if (wrapAllowed) {
                            wrapItem.getChildren().stream().filter(menuItem -> menuItem.getText().contains("SplitPanel")).forEach(menuItem -> {
                                menuItem.setVisible(targets.size() < 3);
                            });
                        }

                        // The menu opens at the click position only when at least one top-level
                        // item is visible.
                        contextMenu.getItems().stream()
                                .filter(MenuItem::isVisible)
                                .findFirst()
                                .ifPresent(menuItem -> contextMenu.open(treeEvent.getClientX(), treeEvent.getClientY()));
                    }
                }
            }
        });
    }

    /**
     * First context target, or null when the list is empty.
     */
    private Component getTarget() {
        return contextClickTarget.stream().findFirst().orElse(null);
    }

    /**
     * Returns the list itself, not a copy; setTargets replaces the reference on each right-click.
     */
    private List<Component> getTargets() {
        return contextClickTarget;
    }

    private void setTargets(List<Component> target) {
        contextClickTarget = target;
    }

    /**
     * Replaces target with a component of another class, built from target's model cast to
     * castModelClass. The parent index and the parent's expand id are read first. The old
     * component is deleted, except in a grid, where its cell is replaced in place. The new
     * component takes the cast model's id, carries over table columns or an options datasource,
     * and is placed at the old index. It regains the parent's expand setting when the ids match,
     * and screenChanged records the change.
     */
    private void convertComponentTo(Component target, Class<? extends ComponentModel> castModelClass, Class<? extends Component> castComponentClass) {
        ComponentModelMapper modelMapper = designer.getComponentModelMapper();
        ComponentModel targetModel = modelMapper.getModel(target);
        // Without a model there is nothing to cast, so the call does nothing.
        if (targetModel == null)
            return;

        ComponentModel castModel = targetModel.castTo(castModelClass);
        HasComponents targetParent = target.getParent();

        // -1 means append; only ordered layouts supply a real index.
        int targetIdx = -1;
        if (targetParent instanceof AbstractOrderedLayout) {
            targetIdx = ((AbstractOrderedLayout) targetParent).getComponentIndex(target);
        }
        // Read before deletion so the expand setting can be restored for the replacement when its
        // id equals this one.
        String expandComponentId = (String) GuiComponentProperties.EXPAND.getValue(targetParent);

        // In a grid, deleteComponent would remove the cell and compress the grid. The old
        // component therefore stays until replaceComponent swaps it for the new one below.
        if (!(targetParent instanceof GridLayout)) {
            deleteComponent(target);
        }

        // Identifiable replacements take their id from the cast model.
        Component castComponent = modelMapper.createEditableComponent(castModel, castComponentClass);
        if (castComponent instanceof Identifiable) {
            ((Identifiable) castComponent).setComponentId(castModel.getId());
        }
        if (castComponent instanceof Table) {
            // Tables take their columns from the cast model when a column value is present.
            PropertyValue tableColumnsProperty = castModel.getProperty(GuiComponentProperties.TABLE_COLUMNS);
            if (tableColumnsProperty != null && tableColumnsProperty.getValue() != null) {
                ((Table) castComponent).setColumns((TableColumns) tableColumnsProperty.getValue());
            }

            // When converting into a GroupTable, the screen datasource named by the table's
            // datasource property is retagged groupDatasource. Only the first datasource with that
            // id is changed.
            PropertyValue property = castModel.getProperty(GuiComponentProperties.TABLE_DATASOURCE);
            if (castComponent instanceof GroupTable && property != null && property.getValue() != null) {
                String dsName = (String) property.getValue();
                Screen screen = designer.getScreen();
                for (Datasource datasource : screen.getAllDatasources()) {
                    if (Objects.equals(datasource.getId(), dsName)) {
                        datasource.setTagName("groupDatasource");
                        break;
                    }
                }
            }
        } else if (castComponent instanceof HasOptionsDatasource && target instanceof HasOptionsDatasource) {
            String castOptionsDs = ((HasOptionsDatasource) castComponent).getOptionsDatasource();
            String targetOptionsDs = ((HasOptionsDatasource) target).getOptionsDatasource();
            if (StringUtils.isBlank(castOptionsDs) && StringUtils.isNotBlank(targetOptionsDs)) {
                ComponentProperty componentProperty;
                if (castComponent instanceof LookupPickerField) {
                    componentProperty = GuiComponentProperties.LOOKUP_PICKER_OPTIONS_DATASOURCE;
                } else {
                    componentProperty = GuiComponentProperties.LOOKUP_OPTIONS_DATASOURCE;
                }
                try {
                    componentProperty.setValue(castComponent, targetOptionsDs);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set optionsDatasource property to cast component");
                }
            }
        }
        // In a grid deleteComponent was skipped, so the old subtree's ids are freed here and the
        // new id is registered before the swap.
        if (targetParent instanceof GridLayout) {
            deleteComponentIdRecursively(target);
            if (castComponent instanceof Identifiable && StringUtils.isNotBlank(castModel.getId())) {
                setComponentId(castComponent, castModel.getId(), true);
            }
            ((GridLayout) targetParent).replaceComponent(target, castComponent);
        } else {
            // The model-aware addComponent registers the id, applies alignment where relevant and
            // selects the new component.
            addComponent(castComponent, targetIdx, targetParent, castModel);
        }

        // Expands the replacement and its real parent chain so the new item is visible.
        expandItemsUp(castComponent);

        // When the id read before deletion equals the replacement's id, the parent's expand
        // property is set to that id again.
        if (castComponent instanceof Identifiable) {
            String castComponentId = ((Identifiable) castComponent).getComponentId();
            if (Objects.equals(expandComponentId, castComponentId)) {
                try {
                    GuiComponentProperties.EXPAND.setValue(targetParent, castComponentId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set expand property to parent");
                }
            }
        }

        screenChanged();
    }

    /**
     * Puts targets into a new container built from a fresh containerModelClass instance. The
     * container takes the first target's place: inserted at its index in an ordered layout,
     * appended in other containers, or swapped in through replaceComponent in a grid or split
     * panel. A TabSheet gets one tab, and the targets go into that tab. Targets are then moved in
     * list order, keeping their alignment, and the parent's expand setting moves to the container
     * when it named one of them.
     */
    private void wrapComponentInto(List<Component> targets, Class<? extends ComponentModel> containerModelClass, Class<? extends HasComponents> containerClass) {
        // An empty list throws IllegalArgumentException before anything changes.
        Component firstTarget = targets.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("No component to wrap"));
        ComponentModelMapper modelMapper = designer.getComponentModelMapper();

        ComponentModel containerModel;
        try {
            // Needs a public no-argument constructor; reflection failures are rethrown unchecked.
            containerModel = containerModelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        HasComponents container = (HasComponents) modelMapper.createEditableComponent(containerModel, containerClass);

        HasComponents targetParent = firstTarget.getParent();
        if (!(targetParent instanceof GridLayout) && !(targetParent instanceof AbstractSplitPanel)) {
            int targetIdx = -1;
            if (targetParent instanceof AbstractOrderedLayout) {
                targetIdx = ((AbstractOrderedLayout) targetParent).getComponentIndex(firstTarget);
            }

            addComponent(container, targetIdx, targetParent);
        } else {
            (((ComponentContainer) targetParent)).replaceComponent(firstTarget, container);
        }

        // For a TabSheet the targets go into a new Tab. Its requested id tab is replaced by a
        // generated one if already taken, and container then refers to the tab.
        if (container instanceof com.vaadin.ui.TabSheet) {
            Tab tab = (Tab) modelMapper.createEditableComponent(new TabModel(), Tab.class);
            setComponentId(tab, "tab", true);
            ((com.vaadin.ui.TabSheet) container).addTab(tab, "Tab", null, 0);
            container = tab;
        }

        String containerComponentId = null;
        for (Component target : targets) {
            // Read on every pass because a match below changes the parent's expand to the
            // container's id, so later targets no longer match it.
            String expandComponentId = (String) GuiComponentProperties.EXPAND.getValue(targetParent);

            Alignment alignment = null;
            if (targetParent instanceof AbstractOrderedLayout) {
                alignment = ((AbstractOrderedLayout) targetParent).getComponentAlignment(target);
            }

            // Targets leave an ordered or other plain container before being added. In a grid or
            // split panel, the first target was already swapped out by replaceComponent.
            if (targetParent instanceof ComponentContainer && !(targetParent instanceof GridLayout) && !(targetParent instanceof AbstractSplitPanel)) {
                (((ComponentContainer) targetParent)).removeComponent(target);
            }

            String targetComponentId = null;
            if (target instanceof Identifiable && container instanceof Identifiable) {
                targetComponentId = ((Identifiable) target).getComponentId();
                // The derived container id is built only when the parent's expand names this
                // target and the container is not a tab, and only once for all targets.
                if (StringUtils.isNotBlank(expandComponentId) && !(container instanceof Tab)) {
                    if (Objects.equals(expandComponentId, targetComponentId)) {
                        if (containerComponentId == null) {
                            // Example: target nameField in a container whose model xml name is X
                            // gives nameField_X. If that is taken, makeUniqueId turns it into
                            // nameField_X_1 or the next free suffix.
                            containerComponentId = makeUniqueId(container, targetComponentId + "_" + containerModel.getXmlName());
                            setComponentId(container, containerComponentId, true);
                        }
                    }
                }
            }

            // Index -1 appends, so targets keep their list order inside the container.
            addComponent(target, -1, container);

            // Alignment survives only when both the old parent and the container are ordered
            // layouts.
            if (alignment != null && container instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) container).setComponentAlignment(target, alignment);
            }

            expandItemsUp(target);

            // The container expands the target and the parent expands the container, keeping the
            // expanded slot in the same place.
            if (targetComponentId != null && containerComponentId != null) {
                try {
                    GuiComponentProperties.EXPAND.setValue(container, targetComponentId);
                    GuiComponentProperties.EXPAND.setValue(targetParent, containerComponentId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set expand property");
                }
            }
        }
        screenChanged();
    }


    /**
     * Rejects structural components: the root, direct children of the root, Panel content, grid
     * rows and the initial layout. The context menu uses it for remove, wrap and copy.
     */
    private boolean checkComponent(Component target) {
        boolean isRootOrChildOfRoot = (target instanceof RootComponent || target.getParent() instanceof RootComponent);
        boolean isPanelContent = (target.getParent() instanceof Panel);
        boolean isGridRow = (target instanceof GridRow);
        boolean isInitialLayout = (target instanceof InitialLayout);
        return !isRootOrChildOfRoot && !isPanelContent && !isGridRow && !isInitialLayout;
    }

    /**
     * Inherited or modified status is read from style names, the same ones the item style
     * generator shows.
     */
    public boolean isComponentParent(Component target) {
        return ComponentHelper.containsStyleName(target, "inherited")
                || ComponentHelper.containsStyleName(target, "modified");
    }

    /**
     * Must run after construction: walks the root to create items and register listeners. With no
     * selection it selects the root's first child and expands everything below it. The root needs
     * at least one child here, or next() throws NoSuchElementException.
     */
    public void postInit() {
        updateSubtree(target, null, true);
        if (((Set) getValue()).isEmpty()) {
            Component c = target.iterator().next();
            setValue(ImmutableSet.of(c));
            expandItemsRecursively(c);
        }
    }

    /**
     * Removes c from its container unless it is protected. Protected components are grid rows,
     * inherited or modified components (by style or by model state), the root and its direct
     * children, Panel content and LoginForm children. Only parents that are ComponentContainer are
     * handled. Afterwards a neighbour is selected and, for extending screens, the inheritance
     * state is recomputed. Removal records no history; callers call screenChanged.
     */
    public void deleteComponent(Component c) {
        if ((c instanceof GridRow) || isComponentParent(c)) {
            return;
        }
        ComponentModelMapper mapper = designer.getComponentModelMapper();
        ComponentModel model = mapper.getModel(c);
        if ((model.getInheritanceState() == InheritanceState.PARENT) ||
                (model.getInheritanceState() == InheritanceState.MODIFIED)) {
            return;
        }
        if (c instanceof RootComponent || c.getParent() instanceof RootComponent) {
            return;
        }
        if (c.getParent() instanceof Panel) {
            return;
        }
        if (c.getParent() instanceof LoginForm) {
            return;
        }
        if (c.getParent() instanceof ComponentContainer) {
            ComponentContainer parent = (ComponentContainer) c.getParent();
            HierarchicalContainer source = (HierarchicalContainer) getContainerDataSource();
            Object selection;
            // The next selection is picked before removal, because the detach listener removes the
            // items and their order. It is the next sibling in the tree, else the previous one,
            // else the parent.
            Object treeParent = source.getParent(c);
            // Top-level items have no tree parent, so their siblings are the root item ids.
            // Example: with children A, B and C, deleting B selects C, deleting C selects B, and
            // deleting a lone child selects the parent.
            List<Object> siblings = new ArrayList<Object>(treeParent != null
                    ? source.getChildren(treeParent) : source.rootItemIds());
            int siblingIndex = siblings.indexOf(c);
            if (siblingIndex >= 0 && siblingIndex + 1 < siblings.size()) {
                selection = siblings.get(siblingIndex + 1);
            } else if (siblingIndex > 0) {
                selection = siblings.get(siblingIndex - 1);
            } else {
                selection = parent;
            }
            // Removal fires the detach event, and componentDetachedFromContainer drops the item
            // and its subtree.
            parent.removeComponent(c);
            // Closes the gap the removal left in the grid.
            if (parent instanceof GridLayout) {
                ((GridLayout) parent).compress();
            }
            // Frees the ids of the whole removed subtree so they can be given out again.
            deleteComponentIdRecursively(c);
            // The chosen neighbour may no longer be an item. In that case the parent is selected,
            // or the owner of an InternalPart parent, because such parts are shown under their
            // owner.
            if (containsId(selection)) {
                setValue(ImmutableSet.of(selection));
            } else {
                if (parent instanceof InternalPart) {
                    setValue(ImmutableSet.of(((InternalPart) parent).getOwner()));
                } else {
                    setValue(ImmutableSet.of(parent));
                }
            }
        }
        if (tools.isScreenExtends()) {
            inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
    }


    /**
     * Container components are walked through their own components, other HasComponents through
     * their iterator.
     */
    private void deleteComponentIdRecursively(Component c) {
        deleteComponentId(c);
        if (c instanceof Container) {
            Container container = (Container) c;
            for (Component child : container.getOwnComponents()) {
                deleteComponentIdRecursively(child);
            }
        } else if (c instanceof HasComponents) {
            for (Component child : (HasComponents) c) {
                deleteComponentIdRecursively(child);
            }
        }
    }


    /**
     * Only Identifiable components are registered; both maps lose the entry.
     */
    private void deleteComponentId(Component c) {
        if (c == null || !(c instanceof Identifiable)) {
            return;
        }
        String id = idMap.remove(c);
        if (id != null)
            componentMap.remove(id);
    }

    /**
     * Copy components to clipboard
     * @return true when all components are copied, false - otherwise
     */
    public boolean copyComponentsToClipboard(Collection<Component> components) {
        // Each model is serialized into its own byte array, and the clipboard receives the arrays
        // typed as ComponentModel. The first root, direct child of the root or GridRow aborts with
        // false before the clipboard is touched.
        ComponentModelMapper mapper = designer.getComponentModelMapper();
        Clipboard clipboard = designer.getClipboard();

        byte[][] serialized = new byte[components.size()][];
        int i = 0;
        for (Component component : components) {
            if ((component instanceof RootComponent)
                    || (component.getParent() instanceof RootComponent)
                    || (component instanceof GridRow)) {
                return false;
            }
            ComponentModel activeModel = mapper.getModel(component);
            byte[] serializedModel = ComponentModelMapper.serializeModel(activeModel);
            serialized[i++] = serializedModel;
        }
        clipboard.setContent(serialized, ComponentModel.class);
        markAsDirty();
        return true;
    }

    /**
     * Whatever historyIdx is, the next save finds the list empty and restarts it at index 0. It
     * takes the first branch when the index is 0, otherwise the second, where equalsHistoryState
     * at -1 is false.
     */
    public void clearHistoryStates() {
        historyStates.clear();
    }

    /**
     * Called after each user edit: stores an undo snapshot, then reanalyzes the layout.
     */
    public void screenChanged() {
        saveHistoryState();

        designer.analyzeLayout();
    }

    /**
     * Snapshots the root layout's model unless a restore is running, the root is not a Layout, or
     * the layout is inherited or modified. A snapshot identical to the current one is dropped, so
     * refused edits add no undo step.
     */
    private void saveHistoryState() {
        if (applyingHistoryState) {
            return;
        }

        Layout layout = getLayout();
        if (layout != null && !isComponentParent(layout)) {
            ComponentModelMapper mapper = designer.getComponentModelMapper();
            ComponentModel layoutModel = mapper.getModel(layout);

            byte[] serializedModel = ComponentModelMapper.serializeModel(layoutModel);

            // First snapshot: it becomes state 0.
            if (historyIdx == 0 && historyStates.isEmpty()) {

                historyStates.addFirst(serializedModel);
                historyIdx = 0;

            } else if (historyIdx >= historyStates.size()) {

                // Reached when historyIdx points past the list, for example after
                // clearHistoryStates. It appends unless the snapshot equals the last state,
                // dropping the oldest state at the limit.
                if (!equalsHistoryState(serializedModel, historyStates.size() - 1)) {

                    if (historyStates.size() >= MAX_HISTORY_SIZE) {
                        historyStates.removeFirst();
                    }

                    historyStates.addLast(serializedModel);
                    historyIdx = historyStates.size() - 1;
                }

            } else {

                // Normal case: a new state after the current one discards every redo state beyond
                // historyIdx. Example: with states s0 to s3 and historyIdx 1 after two undos, an
                // edit removes s3 and s2, historyIdx becomes 2 and the edit is appended there.
                if (!equalsHistoryState(serializedModel, historyIdx)) {
                    if (historyIdx != historyStates.size() - 1) {
                        while (historyIdx < historyStates.size() - 1) {
                            historyStates.removeLast();
                        }
                    }

                    // Once historyIdx reaches the limit, the oldest state is dropped and the new
                    // one is appended at the same index. Example: 16 states with historyIdx 15
                    // stay 16, with historyIdx 15 now on the new state.
                    if (historyIdx >= MAX_HISTORY_SIZE) {
                        historyStates.removeFirst();

                    } else if (historyStates.size() > MAX_HISTORY_SIZE * 3) {
                        historyStates.removeLast();

                        historyIdx++;
                    } else {
                        historyIdx++;
                    }
                    historyStates.addLast(serializedModel);
                }
            }

            // Buttons are refreshed whenever a layout snapshot was taken or compared.
            updateNavigateButtons();
        }
    }

    /**
     * Back is enabled when an earlier state exists, forward when a later one does. Without a
     * visual designer nothing is updated.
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
     * Out-of-range positions count as different, so the caller saves.
     */
    private boolean equalsHistoryState(byte[] serializedModel, int toEqualsPosition) {
        if (toEqualsPosition < 0 || toEqualsPosition >= historyStates.size()) {
            return false;
        }

        byte[] toEqualsModel = historyStates.get(toEqualsPosition);
        return Arrays.equals(serializedModel, toEqualsModel);
    }

    /**
     * Applies the state after historyIdx and advances only if the restore succeeded. It calls
     * analyzeLayout directly instead of screenChanged, so no new snapshot is stored.
     */
    public void redo() {
        if (historyStates.isEmpty() || historyIdx >= (historyStates.size() - 1)) {
            return;
        }

        byte[] bytes = historyStates.get(historyIdx + 1);
        if (!applyHistoryState(bytes)) {
            return;
        }

        historyIdx++;
        updateNavigateButtons();

        designer.analyzeLayout();
        markAsDirty();
    }

    /**
     * Mirror of redo: applies the state before historyIdx and steps back only on success.
     */
    public void undo() {
        if (historyStates.isEmpty() || historyIdx <= 0) {
            return;
        }

        byte[] prevState = historyStates.get(historyIdx - 1);
        if (!applyHistoryState(prevState)) {
            return;
        }

        historyIdx--;
        updateNavigateButtons();

        designer.analyzeLayout();
        markAsDirty();
    }

    /**
     * Restores a snapshot into the live layout. Only a RootLayoutModel is accepted and a Layout
     * root must exist; otherwise it returns false and changes nothing. Current own components are
     * deleted through deleteComponent, and the snapshot is built as a separate layout. Its own
     * components are added to the live layout with fresh internal ids, followed by its layout
     * properties. Afterwards the layout is expanded and selected.
     */
    private boolean applyHistoryState(byte[] serializedLayoutModel) {
        ComponentModel unserializedModel = ComponentModelMapper.unserializeModel(serializedLayoutModel);
        if (!(unserializedModel instanceof RootLayoutModel)) {
            return false;
        }
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        applyingHistoryState = true;
        try {
            //delete previous state content
            for (GuiComponent prevComponent : new ArrayList<GuiComponent>(layout.getOwnComponents())) {
                deleteComponent(prevComponent);
            }

            ComponentModelMapper mapper = designer.getComponentModelMapper();

            Layout unserializedLayout = (Layout) mapper.createEditableComponent(unserializedModel);
            for (GuiComponent newComponent : unserializedLayout.getOwnComponents()) {
                // Each restored component gets a new random internal id.
                newComponent.setInternalId(UUID.randomUUID());
                ComponentModel newModel = mapper.getModel(newComponent);
                addComponent(newComponent, -1, layout, newModel);
            }
            applyLayoutProperties(layout, unserializedLayout, unserializedModel);

        } finally {
            // Reset in finally so a failed restore does not block later snapshots.
            applyingHistoryState = false;
        }
        expandItemsRecursively(layout);
        setValue(ImmutableSet.of(layout));
        if (tools.isScreenExtends()) {
            inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
        return true;
    }

    /**
     * Copies expand, margin, spacing and style name from the snapshot layout to the live one. They
     * share one try block, so a reflection failure logs an error and skips the properties after
     * it.
     */
    private void applyLayoutProperties(Layout layout, Layout unserializedLayout, ComponentModel unserializedModel) {
        try {
            PropertyValue expandProperty = unserializedModel.getProperty(GuiComponentProperties.EXPAND);
            if (expandProperty == null && isChildrenOfLayoutHeightLess(layout)) {
                // if expandProperty is null
                // and no child of the layout has a positive height
                // then clear expand property
                GuiComponentProperties.EXPAND.setValue(layout, "");
            } else if (expandProperty != null) {
                GuiComponentProperties.EXPAND.setValue(layout, expandProperty.getValue());
            }
            GuiComponentProperties.MARGIN.setValue(layout, GuiComponentProperties.MARGIN.getValue(unserializedLayout));
            GuiComponentProperties.SPACING.setValue(layout, GuiComponentProperties.SPACING.getValue(unserializedLayout));
            GuiComponentProperties.STYLE_NAME.setValue(layout, GuiComponentProperties.STYLE_NAME.getValue(unserializedLayout));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.error("Failed to apply layout properties", e);
        }
    }

    /**
     * True when no own child has a height above 0, which includes an empty layout. Example:
     * heights -1 and 0 give true.
     */
    private boolean isChildrenOfLayoutHeightLess(Layout layout) {
        for (GuiComponent child : layout.getOwnComponents()) {
            if (child.getHeight() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same clipboard test as pasteComponentsFromClipboard, used to decide whether Paste is shown.
     */
    private boolean isPasteAllowed() {
        Clipboard clipboard = designer.getClipboard();
        return !clipboard.isEmpty() && clipboard.getType() == ComponentModel.class;
    }

    /**
     * Recreates each clipboard model as a new component with a fresh internal id and adds it at
     * target, either inside it or after it, as addComponent decides. After recording history, the
     * clipboard is replaced by the models of the new copies.
     */
    public void pasteComponentsFromClipboard(Component target) {
        Clipboard clipboard = designer.getClipboard();
        if (!clipboard.isEmpty() && clipboard.getType() == ComponentModel.class) {

            List<Component> copyComponents = new ArrayList<>();

            byte[][] serialized = clipboard.getContent();
            for (byte[] serializedModel : serialized) {

                ComponentModel model = ComponentModelMapper.unserializeModel(serializedModel);

                ComponentModelMapper mapper = designer.getComponentModelMapper();
                Component copyComponent = mapper.createEditableComponent(model);

                if (copyComponent instanceof Identifiable) {
                    ((Identifiable) copyComponent).setInternalId(UUID.randomUUID());
                }
                addComponent(copyComponent, -1, target, model);
                copyComponents.add(copyComponent);
            }

            screenChanged();

            copyComponentsToClipboard(copyComponents);
        }
    }

    /**
     * Inserts component relative to target; internal grid or horizontal layouts stand for their
     * parent. The insert is refused with a notification when UiHelper.allowInsert refuses the
     * target, when allowInsertToMainWindowLayout refuses the pair, or when a Tab would go anywhere
     * but a TabSheet. Placement is into the first placeholder of a GridRow, into a container that
     * accepts the component, or otherwise as a sibling after target. On success the component is
     * selected.
     */
    public void addComponent(Component component, int componentIdx, Component target, @Nullable ComponentModel model) {
        if (target instanceof InternalGridLayout || target instanceof InternalHorizontalLayout) {
            // An internal layout without a parent cannot stand in for one, so the insert stops.
            if (target.getParent() == null) {
                tools.getApp().showWrapNotification("Layout error", "InternalGridLayout has not parent component");
                return;
            }
            target = target.getParent();
        }
        if (!UiHelper.allowInsert(target)) {
            tools.getApp().showWrapNotification("Element can not be overridden");
            return;
        }

        if (component != null && !UiHelper.allowInsertToMainWindowLayout(target, component)) {
            tools.getApp().showWrapNotification(String.format("Element with the same name(%s) already exists in layout",
                    component.getClass().getSimpleName()));
            return;
        }

        if (component instanceof Tab && !(target instanceof TabSheet)) {
            tools.getApp().showWrapNotification("Layout error", "Cannot add component here");
            return;
        }

        // The model id is registered before insertion and renamed if taken. idRegistered records
        // whether this call created the entry, so a failed insert removes only ids it added.
        boolean idRegistered = false;
        if (model != null) {
            String modelId = model.getId();
            if (component instanceof Identifiable && StringUtils.isNotBlank(modelId)) {
                idRegistered = !idMap.containsKey(component);
                setComponentId(component, modelId, true);
            }
        }

        // A GridRow target fills the first LayoutPlaceHolder cell of that row, scanning left to
        // right; with no placeholder the insert fails.
        if (target instanceof GridRow) {
            GridRow gridRow = (GridRow) target;
            GridLayout gridLayout = gridRow.getParent();
            int row = gridLayout.getGridRows().indexOf(gridRow);
            boolean componentAdded = false;
            for (int i = 0; i < gridLayout.getColumns(); i++) {
                Component rowComponent = gridLayout.getComponent(i, row);
                if (rowComponent instanceof LayoutPlaceHolder) {
                    gridLayout.replaceComponent(rowComponent, component);
                    componentAdded = true;
                    break;
                }
            }
            if (!componentAdded) {
                tools.getApp().showWrapNotification("Layout error", "There is no space in this row");
                if (idRegistered) deleteComponentId(component);
                return;
            }
        } else if (target instanceof HasComponents
                && checkPopupButtonVersion(target)
                && (!(target instanceof SelectiveContainer)
                || ((SelectiveContainer) target).canContain(component))) {
            // Reached for a HasComponents target that passes checkPopupButtonVersion and, if it is
            // a SelectiveContainer, agrees through canContain. The component goes inside it at
            // componentIdx.
            HasComponents cont = (HasComponents) target;
            try {
                addComponent(component, componentIdx, cont);
            } catch (UnsupportedOperationException e) {
                handleExceptionOnAddition(e);
                if (idRegistered) deleteComponentId(component);
                return;
            }
        } else {
            // Any other target gets the component as a sibling.
            HasComponents targetParent = target.getParent();

            if (targetParent instanceof GridLayout) {
                GridLayout grid = (GridLayout) targetParent;
                // Starts at the cell right of the target's area and scans left to right, row by
                // row, for a cell that is empty or holds a placeholder, stopping once the rows run
                // out. Example: in a 3-column grid, a target spanning columns 1 to 2 of row 0
                // starts the scan at column 0 of row 1.
                com.vaadin.ui.GridLayout.Area area = grid.getComponentArea(target);
                //find first empty cell
                int column = area.getColumn2() + 1;
                int row = area.getRow2();
                if (column == grid.getColumns()) {
                    row++;
                    column = 0;
                }
                while (grid.getComponent(column, row) != null
                        && !(grid.getComponent(column, row) instanceof LayoutPlaceHolder)) {
                    column++;
                    if (column == grid.getColumns()) {
                        row++;
                        column = 0;
                    }
                    if (row >= grid.getRows()) {
                        break;
                    }
                }
                //add component to first empty cell
                try {
                    // If the chosen cell overlaps or lies outside the grid, the grid's own
                    // addComponent(component) places the component instead.
                    grid.addComponent(component, column, row);
                } catch (com.vaadin.ui.GridLayout.OverlapsException oe) {
                    grid.addComponent(component);
                } catch (com.vaadin.ui.GridLayout.OutOfBoundsException obe) {
                    grid.addComponent(component);
                }

                if (model != null) {
                    // The model's alignment is stored as an integer bitmask string and applied as
                    // a Vaadin Alignment.
                    String alignment = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignment != null) {
                        int bitmask = Integer.parseInt(alignment);
                        grid.setComponentAlignment(component, new Alignment(bitmask));
                    }
                }

            } else if (targetParent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout ol = (AbstractOrderedLayout) targetParent;
                // Inserted right after the target in an ordered layout.
                int index = ol.getComponentIndex(target);
                try {
                    ol.addComponent(component, index + 1);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    if (idRegistered) deleteComponentId(component);
                    return;
                }
                if (model != null) {
                    String alignment = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignment != null) {
                        int bitmask = Integer.parseInt(alignment);
                        ol.setComponentAlignment(component, new Alignment(bitmask));
                    }
                }
            } else {
                // Any other parent receives it through the private addComponent, at componentIdx
                // or appended.
                try {
                    addComponent(component, componentIdx, targetParent);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    if (idRegistered) deleteComponentId(component);
                    return;
                }
            }
        }

        // Selecting the new component also expands its ancestors through the setValue override.
        setValue(ImmutableSet.of(component));

        // Extended screens recompute inheritance state after every successful insert.
        if (tools.isScreenExtends()) {
            inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * Example: an exception message X yields "Cannot add component here. X"; a blank message
     * leaves the base text.
     */
    private void handleExceptionOnAddition(UnsupportedOperationException e) {
        String message = "Cannot add component here";
        if (StringUtils.isNotBlank(e.getMessage())) {
            message = message + ". " + e.getMessage();
        }
        tools.getApp().showWrapNotification("Layout error", message);
    }

    /**
     * A ScrollBoxPanel adds into its internal layout, and a HasComponents that is not a
     * ComponentContainer is ignored. The index is used only when it lies within the child count
     * and cont is an ordered layout; otherwise the component is appended. Example: index 5 with 3
     * children appends.
     */
    private void addComponent(Component component, int componentIdx, HasComponents cont) {
        ComponentContainer componentContainer;
        if (cont instanceof ScrollBoxPanel) {
            componentContainer = ((ScrollBoxPanel) cont).getInternalLayout();
        } else if (cont instanceof ComponentContainer) {
            componentContainer = (ComponentContainer) cont;
        } else {
            return;
        }

        if (componentIdx < 0 || componentIdx >= componentContainer.getComponentCount() || !(cont instanceof AbstractOrderedLayout)) {
            componentContainer.addComponent(component);
        } else {
            ((AbstractOrderedLayout) cont).addComponent(component, componentIdx);
        }
    }


    public EditorTools getEditorTools() {
        return tools;
    }

    /**
     * Also expands the ancestors of the first selected item so it is visible.
     */
    @Override
    public void setValue(Object newValue) throws Property.ReadOnlyException {
        super.setValue(newValue);
        expandNewItem(newValue);
    }

    /**
     * Chooses between a full and a light repaint. If any tree ancestor of newValue is collapsed,
     * setValue expands it with a full repaint; otherwise the value is set directly and
     * paintContent sends only the selection.
     */
    public void setValueDoNotRepaint(Object newValue) {
        boolean repaintIsNeeded = false;
        Object parent = getParent(newValue);
        while (parent != null) {
            if (!isExpanded(parent)) {
                repaintIsNeeded = true;
                break;
            }
            parent = getParent(parent);
        }

        if (repaintIsNeeded) {
            doNotRepaint = false;
            setValue(ImmutableSet.of(newValue));
        } else {
            doNotRepaint = true;
            super.setValue(ImmutableSet.of(newValue));
        }
    }

    /**
     * Takes the first element of a Set value, or the value itself, and expands each tree ancestor
     * that has children.
     */
    private void expandNewItem(Object newValue) {
        Object item;
        if (newValue instanceof Set) {
            Iterator it = ((Set) newValue).iterator();
            if (it.hasNext()) {
                item = it.next();
            } else {
                item = null;
            }
        } else {
            item = newValue;
        }

        if (item != null) {
            Object parent = getParent(item);
            while (parent != null && hasChildren(parent)) {
                expandItem(parent);
                parent = getParent(parent);
            }
        }
    }

    /**
     * Fixed names for the root and a Layout; an EmptyContainerPlaceHolder resolves to its real
     * component's caption.
     */
    public String getComponentName(Component c) {
        if (c instanceof RootComponent) {
            return "Root";
        } else if (c instanceof EmptyContainerPlaceHolder) {
            c = ((EmptyContainerPlaceHolder) c).getInstance();
        } else if (c instanceof Layout) {
            return "layout";
        }
        return getItemCaption(c);
    }

    /**
     * Same special cases as getComponentName. With generate set, a component without an id gets a
     * class-based one, registered immediately.
     */
    public String getComponentId(Component c, boolean generate) {
        if (c instanceof RootComponent) {
            return "Root";
        } else if (c instanceof EmptyContainerPlaceHolder) {
            c = ((EmptyContainerPlaceHolder) c).getInstance();
        } else if (c instanceof Layout) {
            return "layout";
        }

        String id = idMap.get(c);

        if (id == null && generate) {
            id = generateId(c);
            setComponentId(c, id, false);
        }

        return id;
    }

    /**
     * Resolves the icon class first: a placeholder's real class, then the class named by an
     * AliasComponent annotation. GenericAddon icons come from a URL on the current page, and
     * registered custom components share the unknown-component icon. Every other class uses a PNG
     * on the class path named after its canonical name.
     */
    protected Resource getComponentIcon(Component component) {
        Class<?> clazz = component.getClass();

        if (component instanceof EmptyContainerPlaceHolder) {
            clazz = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        }

        if (clazz.isAnnotationPresent(AliasComponent.class)) {
            clazz = clazz.getAnnotation(AliasComponent.class).value();
        }

        designer.getApp();

        if (clazz == GenericAddon.class) {
            return new ExternalResource(Page.getCurrent().getLocation() + "resource-icon-" + ADDON_ICON + "-hierarchy", "image/png");
        }

        CustomComponent customComponent = null;
        for (CustomComponent cc : customComponents) {
            if (clazz.getCanonicalName().equals(cc.getComponentClassName())) {
                customComponent = cc;
                break;
            }
        }
        if (customComponent != null) {
            return new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");
        }
        return new ClassResource(String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.png", clazz.getCanonicalName()));
    }


    /**
     * Returns id unchanged when it is c's current id or unused; otherwise returns the first free
     * id_N. Example: with btn and btn_1 taken by others, btn becomes btn_2. Nothing is registered
     * here.
     */
    public String makeUniqueId(Component c, String id) {
        if (c instanceof EmptyContainerPlaceHolder) {
            c = ((EmptyContainerPlaceHolder) c).getInstance();
        }
        String oldId = idMap.get(c);
        if (!ObjectUtils.equals(id, oldId)) {
            if (id != null && idMap.containsValue(id)) {
                return generateId(c, id);
            }
        }
        return id;
    }

    /**
     * Registers id for c in both maps and updates the item's id property and the component's own
     * id. An id already used elsewhere throws unless generateNewIdForDuplicates is set, in which
     * case a class-based id replaces it. A null id removes the registration.
     */
    public void setComponentId(Component c, String id, boolean generateNewIdForDuplicates) {
        if (c instanceof EmptyContainerPlaceHolder) {
            c = ((EmptyContainerPlaceHolder) c).getInstance();
        }
        String oldId = idMap.get(c);
        if (ObjectUtils.equals(id, oldId))
            return;
        if (id != null && idMap.containsValue(id)) {
            if (!generateNewIdForDuplicates)
                throw new IllegalArgumentException("Name taken");
            else
                id = generateId(c);
        }

        // The old pair is dropped before the new one is stored; HashMap accepts the null key left
        // by an unregistered component.
        componentMap.remove(oldId);
        idMap.remove(c);

        if (id != null) {
            componentMap.put(id, c);
            idMap.put(c, id);
        }
        Item item = getItem(c);
        if (item != null)
            item.getItemProperty(PROPERTY_ID).setValue(id);
        if (c instanceof Identifiable) {
            ((Identifiable) c).setComponentId(id);
        }
    }

    /**
     * In light mode the new caption is also queued under the item's client key, so paintContent
     * can send it without a full repaint.
     */
    public void setComponentName(Component c, String name, boolean doNotRepaint) {
        if (c instanceof EmptyContainerPlaceHolder) {
            c = ((EmptyContainerPlaceHolder) c).getInstance();
        }
        String oldName = getItemCaption(c);
        if (name.equals(oldName))
            return;

        if (doNotRepaint) {
            this.doNotRepaint = true;
            // itemIdMapper gives the key the client uses for this item.
            String strItemId = itemIdMapper.key(c);
            waitUpdatableItemCaptions.put(strItemId, name);
        }

        setItemCaption(c, name);
    }

    public void setComponentName(Component c, String name) {
        setComponentName(c, name, false);
    }

    /**
     * Tries suffixes from 1 upward until the name is free.
     */
    private String generateId(Component c, String id) {
        int i = 1;
        String name = id + "_" + i++;
        while (idMap.containsValue(name)) {
            name = id + "_" + i++;
        }
        return name;
    }

    /**
     * Takes the base name from the DisplayName annotation, from the IFrame name helper for an
     * annotated IFrame, or from the simple class name. The base is lowercased and given the first
     * free _N. Example: an unannotated class Foo with foo_1 taken gets foo_2.
     */
    private String generateId(Component c) {

        Class<? extends Component> componentClass = c.getClass();
        DisplayName annotation = componentClass.getAnnotation(DisplayName.class);

        String sn;

        if (annotation == null) {
            sn = componentClass.getSimpleName();
        } else if (componentClass == IFrame.class) {
            sn = UiHelper.getIFrameName(false);
        } else {
            sn = annotation.value();
        }

        sn = sn.toLowerCase();

        int i = 1;
        String name = sn + "_" + i++;

        while (idMap.containsValue(name)) {
            name = sn + "_" + i++;
        }
        return name;
    }


    /**
     * Adds an item for a component attached to a watched container. Attaches to a plain Panel,
     * placeholders, InternalParts unsuited to the parent, placeholders whose real component
     * already has an item, and IGNORE_CHANGE components are skipped. The item goes under the
     * InternalPart owner, the grid row or the parent, at the position matching its real index. A
     * container also gets its own subtree and listeners.
     */
    @Override
    public void componentAttachedToContainer(HasComponents.ComponentAttachEvent event) {
        HasComponents parent = event.getContainer();
        if ((parent instanceof Panel) && !(parent instanceof ScrollBox)) {
            return;
        }
        Component component = event.getAttachedComponent();

        if (component instanceof LayoutPlaceHolder) {
            return;
        }

        if ((component instanceof InternalPart) && !((InternalPart) component).isSuitableFor(parent)) {
            return;
        }
        if ((component instanceof EmptyContainerPlaceHolder)
                && (getItem(((EmptyContainerPlaceHolder) component).getInstance()) != null)) {
            return;
        }
        if ((component instanceof AbstractComponent) && (((AbstractComponent) component).getData() == IGNORE_CHANGE)) {
            return;
        }
        Component parentOwner = null;
        if (parent instanceof InternalPart) {
            parentOwner = ((InternalPart) parent).getOwner();
        }
        Item item = addItem(component);

        String componentId = getComponentId(component, false);
        item.getItemProperty(PROPERTY_ID).setValue(componentId);

        // The caption is the registered id, or the simple component name when there is none.
        if (StringUtils.isNotBlank(componentId)) {
            setComponentName(component, getComponentId(component, false));
        } else {
            String componentSimpleName = ComponentModelMapper.getComponentSimpleName(component);
            setComponentName(component, componentSimpleName);
        }

        // The root and a Layout get their fixed names instead.
        setItemCaption(component, getComponentName(component));

        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));

        // Grid cells hang under the GridRow of their top row.
        if (parent instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) parent;
            int row = gridLayout.getComponentArea(component).getRow1();
            GridRow gridRow = gridLayout.getGridRows().get(row);
            setParent(component, gridRow);
        } else {
            setParent(component, parentOwner == null ? parent : parentOwner);
        }

        // The tree position mirrors the component's index among the real container's children. For
        // a ScrollBoxPanel that is its internal layout; in a grid only the real components of its
        // own row count. Example: a component attached as the third child (idx 2) is moved after
        // the second existing child item.
        int idx = 0;


        // A ScrollBoxPanel's children live in its internal layout.
        List<Component> children;
        if (parent instanceof ScrollBoxPanel) {
            children = Lists.newArrayList(((ScrollBoxPanel) parent).getInternalLayout());
        } else {
            children = Lists.newArrayList(parent);
        }

        for (Component c : children) {
            if (c == component)
                break;
            if (parent instanceof GridLayout && (c instanceof LayoutPlaceHolder
                    || ((GridLayout) parent).getComponentArea(c).getRow1()
                    != ((GridLayout) parent).getComponentArea(component).getRow1())) {
                continue;
            }
            idx++;
        }

        HierarchicalContainer container = (HierarchicalContainer) getContainerDataSource();

        // idx 0 puts the item first; otherwise it goes after the item at idx - 1 among the current
        // child items.
        if (idx > 0) {
            Collection<?> childrenItemIds;
            if (parent instanceof GridLayout) {
                GridLayout gridLayout = (GridLayout) parent;
                int row = gridLayout.getComponentArea(component).getRow1();
                GridRow gridRow = gridLayout.getGridRows().get(row);
                childrenItemIds = container.getChildren(gridRow);
            } else {
                childrenItemIds = container.getChildren(parentOwner == null ? parent : parentOwner);
            }
            int componentIndex = 0;
            if (childrenItemIds != null) {
                for (Object childItemId : childrenItemIds) {
                    if (componentIndex == idx - 1) {
                        container.moveAfterSibling(component, childItemId);
                        break;
                    }
                    componentIndex++;
                }
            }
        } else {
            container.moveAfterSibling(component, null);
        }
        if (!(component instanceof HasComponents)
                || (component instanceof com.vaadin.ui.CustomComponent)
                || (component instanceof BlackBox)) {
            // If component is not HasComponents, custom component or blackbox, children are not allowed
            setChildrenAllowed(component, false);
        } else {
            // A new container brings its own children: they are added as items and listeners are
            // registered on it.
            updateSubtree((HasComponents) component, null, true);
        }

        expandItemsUp(parentOwner == null ? parent : parentOwner);
    }

    /**
     * Walks real parents, not tree parents, up to but not including the root, expanding each one.
     */
    private void expandItemsUp(Component component) {
        Component current = component;
        while (!(current instanceof RootComponent) && current != null) {
            expandItem(current);
            current = current.getParent();
        }
    }


    /**
     * Removes the item and, for containers, the items of the subtree and the listeners
     * updateSubtree registered.
     */
    @Override
    public void componentDetachedFromContainer(HasComponents.ComponentDetachEvent event) {
        Component component = event.getDetachedComponent();
        if ((component instanceof AbstractComponent) && (((AbstractComponent) component).getData() == IGNORE_CHANGE)) {
            return;
        }
        removeItem(component);

        if (component instanceof HasComponents) {
            updateSubtree((HasComponents) component, null, false);
        }
    }

    /**
     * Recursive walk that adds items (add true) or removes them for everything under root, and
     * registers or removes attach/detach listeners. connectTo, when given, becomes the tree parent
     * of root's direct children instead of root. BlackBox content is not walked.
     */
    private void updateSubtree(HasComponents root, @Nullable HasComponents connectTo, boolean add) {
        if (root instanceof BlackBox) {
            return;
        } else if ((root instanceof HasComponents.ComponentAttachDetachNotifier) || (root instanceof RootComponent)) {
            // For a RootComponent the listeners go on its root container.
            HasComponents.ComponentAttachDetachNotifier o = (root instanceof RootComponent) ? (HasComponents.ComponentAttachDetachNotifier) ((RootComponent) root).getRoot() : (HasComponents.ComponentAttachDetachNotifier) root;
            if (add) {
                o.addComponentAttachListener(this);
                o.addComponentDetachListener(this);
            } else {
                o.removeComponentAttachListener(this);
                o.removeComponentDetachListener(this);
            }
        }
        // A Panel other than a ScrollBoxPanel shows its content as an item, unless the content is
        // an InternalPart. In that case the content's children are linked straight to the panel.
        if ((root instanceof Panel) && !(root instanceof ScrollBoxPanel)) {
            HasComponents c = (HasComponents) ((Panel) root).getContent();
            if (add) {
                if (!(c instanceof InternalPart)) {
                    Item item = addItem(c);
                    item.getItemProperty(PROPERTY_ID).setValue(getComponentId(c, false));
                    setItemCaption(c, getComponentName(c));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(c));
                    setParent(c, connectTo == null ? root : connectTo);
                }
            } else {
                removeItem(c);
            }
            updateSubtree(c, c instanceof InternalPart ? root : null, add);
        }
        // A row lists the cells whose area starts in this row and column, so a cell spanning
        // several columns or rows appears once, under its top row.
        if (root instanceof GridRow) {
            GridRow gridRow = (GridRow) root;
            GridLayout gridLayout = gridRow.getParent();
            int rowIndex = gridLayout.getGridRows().indexOf(gridRow);
            int columns = gridLayout.getColumns();
            for (int i = 0; i < columns; i++) {
                Component component = gridLayout.getComponent(i, rowIndex);
                com.vaadin.ui.GridLayout.Area area = gridLayout.getComponentArea(component);
                if (area != null && area.getRow1() == rowIndex && area.getColumn1() == i
                        && (component instanceof Modeled)
                        && !(component instanceof LayoutPlaceHolder)) {
                    if (add) {
                        Item item = addItem(component);
                        item.getItemProperty(PROPERTY_ID).setValue(getComponentId(component, false));
                        setItemCaption(component, getComponentName(component));
                        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));
                        setParent(component, connectTo == null ? root : connectTo);
                    } else {
                        removeItem(component);
                    }
                    if (!(component instanceof HasComponents)
                            || (component instanceof BlackBox)
                            || (component instanceof com.vaadin.ui.CustomComponent)) {
                        if (add)
                            setChildrenAllowed(component, false);
                    } else {
                        updateSubtree((HasComponents) component, null, add);
                    }
                }
            }
        } else if (root instanceof GridLayout) {
            // A grid shows one item per GridRow, each with its cells below, and the tree listens
            // for row changes.
            GridLayout gridLayout = (GridLayout) root;
            for (GridRow row : gridLayout.getGridRows()) {
                if (add) {
                    Item item = addItem(row);
                    String rowId = getComponentId(row, false);
                    item.getItemProperty(PROPERTY_ID).setValue(rowId);
                    if (StringUtils.isNotBlank(rowId)) {
                        setComponentName(row, rowId);
                    } else {
                        String componentSimpleName = ComponentModelMapper.getComponentSimpleName(row);
                        setComponentName(row, componentSimpleName);
                    }
                    setItemCaption(row, getComponentName(row));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(row));
                    setParent(row, connectTo == null ? root : connectTo);
                } else {
                    removeItem(row);
                }
                updateSubtree(row, null, add);
            }

            if (add) {
                gridLayout.addRowListener(this);
            } else {
                gridLayout.removeRowListener(this);
            }

        } else {
            // Other containers: the walk covers the children of a ScrollBoxPanel's content, of the
            // RootComponent's composition-root panel, or a PopupButton's popup. Only Modeled
            // components other than placeholders become items.
            HasComponents container = root;
            if (root instanceof ScrollBoxPanel) {
                container = (HasComponents) ((ScrollBoxPanel) root).getContent();
            }

            if (root instanceof RootComponent) {
                container = (Panel) ((RootComponent) root).getCompositionRoot();
            }
            Collection<Component> components;
            if (root instanceof PopupButton) {
                components = Lists.<Component>newArrayList(((PopupButton) root).getPopupComponent());
            } else {
                components = Lists.newArrayList(container.iterator());
            }
            for (Component c : components) {
                if ((c instanceof Modeled) && !(c instanceof LayoutPlaceHolder)) {
                    if (add) {
                        Item item = addItem(c);
                        item.getItemProperty(PROPERTY_ID).setValue(getComponentId(c, false));
                        setItemCaption(c, getComponentName(c));
                        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(c));
                        setParent(c, connectTo == null ? root : connectTo);
                    } else {
                        removeItem(c);
                    }
                    if (!(c instanceof HasComponents)
                            || (c instanceof BlackBox)
                            || (c instanceof com.vaadin.ui.CustomComponent)) {
                        if (add)
                            setChildrenAllowed(c, false);
                    } else {
                        updateSubtree((HasComponents) c, null, add);
                    }
                }
            }
        }
    }

    /**
     * Looks up a component by its registered id; returns null when there is none.
     */
    public Component getComponent(String id) {
        return componentMap.get(id);
    }

    /**
     * Drop criterion: the target item is the root component.
     */
    public ClientSideCriterion getIsRootCriterion() {
        return new TargetItemIs(this, target);
    }

    /**
     * Drop criterion: the target item lies in the root's subtree, one level deep.
     */
    public ClientSideCriterion getIsChildOfRootCriterion() {
        return new Tree.TargetInSubtree(target, 1);
    }

    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        // After the standard handling, runs the actions the client sends as variables. Delete
        // applies to all selected items and records history only for a non-empty selection. Copy,
        // cut and paste need exactly one selected item, and cut skips inherited or modified ones.
        super.changeVariables(source, variables);

        if (variables.containsKey(VAR_DELETE)) {
            Set<Component> selected = (Set) getValue();
            for (Component c : selected) {
                deleteComponent(c);
            }
            if (!selected.isEmpty()) {
                screenChanged();
            }
        }
        if (variables.containsKey(VAR_COPY)) {
            Component c = getSingleSelected();
            if (c != null) {
                copyComponentsToClipboard(ImmutableSet.of(c));
            }
        }

        if (variables.containsKey(VAR_CUT)) {
            Component c = getSingleSelected();
            if (c != null && !isComponentParent(c)) {
                copyComponentsToClipboard(ImmutableSet.of(c));
                deleteComponent(c);
                screenChanged();
            }
        }

        if (variables.containsKey(VAR_PASTE)) {
            Component c = getSingleSelected();
            if (c != null) {
                pasteComponentsFromClipboard(c);
            }
        }
    }

    /**
     * When the designer becomes visible, the root container is selected.
     */
    @Override
    public void visibilityChanged(boolean visible) {
        if (visible) {
            setValue(ImmutableSet.of(target.getRoot()));
        }
    }

    @Override
    public void rowAdded(GridLayout layout, GridRow row, int pos) {
        // Adds a new row item under its grid, captioned with the simple component name.
        Item item = addItem(row);
        setComponentName(row, ComponentModelMapper.getComponentSimpleName(row));
        item.getItemProperty(PROPERTY_ID).setValue(getComponentId(row, false));
        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(row));

        setParent(row, layout);
    }

    @Override
    public void rowRemoved(GridLayout layout, GridRow row) {
        removeItem(row);
    }

    /**
     * Returns the root container when it is a Layout, else null. Snapshots and restores need it.
     */
    @Nullable
    public Layout getLayout() {
        ComponentContainer root = target.getRoot();
        if (root instanceof Layout) {
            return (Layout) root;
        }
        return null;
    }

    /**
     * Re-parents each cell item under the row where its area starts. Cells spanning several
     * positions are handled once, at their top-left cell.
     */
    @Override
    public void childrenOrderUpdated(GridLayout layout) {
        int rows = layout.getRows();
        int cols = layout.getColumns();
        for (int rowId = 0; rowId < rows; rowId++) {
            for (int colId = 0; colId < cols; colId++) {
                Component component = layout.getComponent(colId, rowId);
                if (component != null && !(component instanceof LayoutPlaceHolder)) {
                    com.vaadin.ui.GridLayout.Area area = layout.getComponentArea(component);
                    if (area.getRow1() == rowId && area.getColumn1() == colId) {
                        setParent(component, layout.getGridRows().get(rowId));
                    }
                }
            }
        }
    }

    /**
     * Reorders row items to match the grid: each row is moved after the previous one, and the
     * first row to the front.
     */
    @Override
    public void rowOrderChanged(GridLayout layout) {
        HierarchicalContainer ds = (HierarchicalContainer) getContainerDataSource();
        for (int i = 0; i < (layout.getGridRows().size()); i++) {
            final GridRow row = layout.getGridRows().get(i);
            GridRow prevRow = null;
            if (i > 0) {
                prevRow = layout.getGridRows().get(i - 1);
            }
            ds.moveAfterSibling(row, prevRow);
        }
    }

    public InheritanceManager getInheritanceManager() {
        return inheritanceManager;
    }

    public EditorTools getTools() {
        return tools;
    }

    /**
     * Light mode sends only the flag, the selected item's key and the pending captions; otherwise
     * the whole tree is painted. The flag is cleared in finally, so each light paint must be
     * requested again.
     */
    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        try {
            if (doNotRepaint) {
                target.addAttribute(ATTRIBUTE_DO_NOT_REPAINT, true);
                String selectedId = itemIdMapper.key(getSingleSelected());
                if (isUpdateItemSelected(selectedId)) {
                    target.addAttribute(ATTRIBUTE_SELECTED_ID, selectedId);
                }
                if (!waitUpdatableItemCaptions.isEmpty()) {
                    target.addAttribute(ATTRIBUTE_UPDATE_ITEM_CAPTIONS, waitUpdatableItemCaptions);
                    // Cleared once sent, so each queued caption is delivered once.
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
     * The selected key is sent only when its caption is not pending in the same paint.
     */
    private boolean isUpdateItemSelected(String selectedId) {
        if (waitUpdatableItemCaptions.isEmpty()) {
            return true;
        }

        for (String itemId : waitUpdatableItemCaptions.keySet()) {
            if (Objects.equals(selectedId, itemId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null unless exactly one item is selected.
     */
    private Component getSingleSelected() {
        Set<Component> value = (Set) getValue();
        return value.size() == 1 ? value.iterator().next() : null;
    }

    /**
     * Only PopupButton targets are checked. Without a Project bean they are allowed; otherwise the
     * project's base group must pass the BaseProjectVersions check.
     */
    private boolean checkPopupButtonVersion(Component target) {
        if (!(target instanceof PopupButton)) {
            return true;
        }
        Project project = tools.getApp().getBeanOrNull(Project.class);

        if (project == null) {
            return true;
        }
        if (!BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())) {
            return false;
        }
        return true;
    }
}
