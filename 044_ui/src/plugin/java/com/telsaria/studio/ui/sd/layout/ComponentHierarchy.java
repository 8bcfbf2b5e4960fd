/*
 * Shows the screen designer's component tree as a Vaadin Tree and runs the designer's editing
 * actions from it: delete, copy, cut, paste, convert to a sibling type and wrap into a new
 * container. The tree's item ids are the designer components themselves. updateSubtree registers
 * this object as an attach/detach listener on every container and adds items for their children,
 * so later component moves update the tree through componentAttachedToContainer and
 * componentDetachedFromContainer. Grid layouts appear through their GridRow children, and forms
 * through their FormColumns. idMap and componentMap form a two-way id registry that insertion,
 * conversion and deletion keep in step. postInit must run after construction to fill the tree.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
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
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timers;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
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
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SearchPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.SplitPanelModel;
import com.telsaria.studio.ui.sd.layout.model.TabModel;
import com.telsaria.studio.ui.sd.layout.model.TabSheetModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.nogui.GroupDatasourceComponentModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.psi.xml.XmlTag;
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
import com.vaadin.server.PaintException;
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
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HasComponents.ComponentAttachEvent;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Tree.TargetInSubtree;
import com.vaadin.ui.Tree.TreeContextClickEvent;
import com.vaadin.ui.Tree.TreeDragMode;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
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
 * Besides being the tree widget, the class listens for designer visibility, grid row changes and
 * component attach/detach. Each of those callbacks rewrites tree items.
 */
public class ComponentHierarchy extends Tree
        implements ScreenLayoutDesigner.VisibilityChangeListener,
        GridLayout.RowsListener, HasComponents.ComponentAttachListener, HasComponents.ComponentDetachListener{

    private static final long serialVersionUID = 1L;

    private Logger log = LoggerFactory.getLogger(ComponentHierarchy.class);

    /**
     * Part of the URL that getComponentIcon builds for GenericAddon components. Every other type
     * gets a classpath icon.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";
    /**
     * These three attribute names are written only by the partial paint in paintContent, which
     * runs when doNotRepaint is set.
     */
    public static final String ATTRIBUTE_DO_NOT_REPAINT = "doNotRepaint";
    public static final String ATTRIBUTE_SELECTED_ID = "selectedId";
    public static final String ATTRIBUTE_UPDATE_ITEM_CAPTIONS = "updateItemCaptions";
    private static final String CAPTION_REMOVE = "Remove";
    private static final String CAPTION_COPY = "Copy";
    private static final String CAPTION_CUT = "Cut";
    private static final String CAPTION_PASTE = "Paste";
    /**
     * The "Convert to" and "Wrap into" items have no command of their own. Their submenu entries
     * are the keys of the two maps below.
     */
    private static final String CAPTION_CONVERT = "Convert to";
    private static final String CAPTION_WRAP = "Wrap into";

    /**
     * Each key is both the submenu text and the lookup key used by the shared convert command, so
     * a key must match its menu text exactly. The value gives the model and component classes to
     * convert into, plus a set of classes handed to ConvertComponentInfo. info.isValid decides,
     * per clicked component, whether the entry is shown. ImmutableMap keeps insertion order, so
     * the submenu lists the entries in this order.
     */
    private final Map<String, ConvertComponentInfo> CONVERT_COMPONENT_INFOS = new ImmutableMap.Builder<String, ConvertComponentInfo>()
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
                    ImmutableSet.of(VBox.class, HorizontalGroupBox.class, GroupBox.class,
                            CssLayout.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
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
                    ImmutableSet.of(GroupBox.class, HBox.class, VBox.class, CssLayout.class, VerticalScrollBox.class,
                            HorizontalScrollBox.class)))
            .put("VerticalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class,
                    ImmutableSet.of(HorizontalSplitPanel.class)))
            .put("HorizontalSplitPanel", new ConvertComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class,
                    ImmutableSet.of(VerticalSplitPanel.class)))
            .put("CssLayout", new ConvertComponentInfo(CssLayoutModel.class, CssLayout.class,
                    ImmutableSet.of(VBox.class, HBox.class, FlowBox.class, GroupBox.class,
                            HorizontalGroupBox.class, VerticalScrollBox.class, HorizontalScrollBox.class)))
            .put("HorizontalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class,
                    ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class,
                            VerticalScrollBox.class)))
            .put("VerticalScrollBox", new ConvertComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class,
                    ImmutableSet.of(VBox.class, HBox.class, GroupBox.class, CssLayout.class, HorizontalGroupBox.class,
                            HorizontalScrollBox.class)))
            .build();

    /**
     * Each key is the submenu text for wrapping. wrapComponentInto creates the container model
     * with newInstance(), so every model class here needs an accessible no-argument constructor.
     * Entries whose text contains "SplitPanel" are hidden when three or more components are
     * targeted.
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
     * Variable names the client may send. changeVariables reacts to their presence, not their
     * values.
     */
    public static final String VAR_DELETE = "del";
    public static final String VAR_COPY = "copy";
    public static final String VAR_PASTE = "paste";
    public static final String VAR_CUT = "cut";

    /**
     * PROPERTY_ID holds the registered component id and PROPERTY_ICON holds the icon resource.
     * Captions are set explicitly through setItemCaption.
     */
    public final Object PROPERTY_ID = "id";
    public final Object PROPERTY_CAPTION = "caption";
    public final Object PROPERTY_ICON = "icon";

    /**
     * Marker value. A component whose getData() is this exact object is ignored by both attach and
     * detach handlers, so it can be moved without touching the tree.
     */
    public static final Object IGNORE_CHANGE = new Object();

    private ComponentHierarchyDropHandler dropHandler;

    /**
     * Root of the edited screen. The drop criteria, postInit and visibilityChanged all read it,
     * and setTarget replaces it.
     */
    RootComponent target;

    LayoutEditor editor;
    EditorTools tools;
    InheritanceManager inheritanceManager;
    private ScreenLayoutDesigner designer;
    private List<CustomComponent> customComponents;
    public final DesignerComponentProcessor componentProcessor;

    /**
     * Two-way id registry: component to id, and id to component. setComponentId and
     * deleteComponentId always update both maps together. Uniqueness checks use
     * idMap.containsValue, a linear scan.
     */
    private HashMap<Component, String> idMap = new HashMap<Component, String>();
    private HashMap<String, Component> componentMap = new HashMap<String, Component>();

    /**
     * When true, the next paintContent sends only the selection and pending caption changes
     * instead of the whole tree. The finally block in paintContent resets it after every paint.
     */
    private volatile boolean doNotRepaint = false;

    /**
     * Pending caption changes, keyed by the client-side item key from itemIdMapper. The next
     * partial paint sends them once and then clears them.
     */
    private volatile Map<String, String> waitUpdatableItemCaptions = new HashMap<String, String>();

    /**
     * The components the open context menu acts on, replaced by each right-click that opens the
     * menu.
     */
    private List<Component> contextClickTarget = new ArrayList<>();

    /**
     * These fields are only cleared here, by clearHistoryStates and by refresh.
     */
    private LinkedList<byte[]> historyStates = new LinkedList<>();
    private int historyIdx = 0;
    private volatile boolean applyingHistoryState = false;

    ComponentHierarchy(RootComponent target, LayoutEditor editor, EditorTools tools,
                       ScreenLayoutDesigner designer, InheritanceManager inheritanceManager,
                       List<CustomComponent> customComponents) {
        this.target = target;
        this.editor = editor;
        this.tools = tools;
        this.designer = designer;
        this.customComponents = customComponents;
        // Registered before any items exist, so visibilityChanged can select the root window
        // whenever the designer is shown.
        this.designer.addListener((ScreenLayoutDesigner.VisibilityChangeListener) this);
        this.inheritanceManager = inheritanceManager;

        // Structural edits made from the tree go through componentProcessor, not through Vaadin
        // containers directly.
        this.componentProcessor = new DesignerComponentProcessor(designer);

        dropHandler = new ComponentHierarchyDropHandler(this, designer);

        setStyleName(STYLE_NAME);

        // Immediate mode sends selection changes to the server at once, so editor selection
        // follows the tree without delay.
        setImmediate(true);
        setDragMode(TreeDragMode.NODE);
        setNullSelectionAllowed(false);
        // Multi-select with null selection disallowed makes getValue() a Set. The methods below
        // rely on that when they cast the value to Set.
        setMultiSelect(true);
        setContainerDataSource(new HierarchicalContainer());
        addContainerProperty(PROPERTY_ID, String.class, "");
        // EXPLICIT mode means captions come only from setItemCaption and never from an item
        // property.
        setItemCaptionMode(ItemCaptionMode.EXPLICIT);
        addContainerProperty(PROPERTY_ICON, Resource.class, null);
        setItemIconPropertyId(PROPERTY_ICON);
        // Components that carry the "inherited" or "modified" style (see isComponentParent) get
        // the "inactive" item style.
        setItemStyleGenerator(new ItemStyleGenerator() {
            @Override
            public String getStyle(Tree source, Object itemId) {
                if (ComponentHierarchy.this.isComponentParent((Component) itemId)) {
                    return "inactive";
                }
                return null;
            }
        });
        setDropHandler(dropHandler);

        initContextMenu();

        // Mirrors a selection made on the design canvas into the tree. The inequality check skips
        // the update when the tree already holds exactly that single item.
        editor.addListener(new LayoutEditor.ComponentSelectListener() {
            @Override
            public void componentSelect(Component component) {
                if (getSingleSelected() != component) {
                    setValueDoNotRepaint(component);
                }
            }
        });

        editor.addListener(new LayoutEditor.SelectedComponentEventListener() {
            @Override
            public void componentSelected(LayoutEditor.SelectedComponentEvent event) {
                // A plain selection of a design GridLayout is re-sent as a
                // CustomDesignSelectedComponentEvent. The first instanceof test excludes that
                // subtype, so re-processing the wrapped event does not wrap it again.
                if (!(event instanceof LayoutEditor.CustomDesignSelectedComponentEvent)
                        && event.getSelectedComponent() instanceof GridLayout
                        && ModelHelper.isDesignLayoutComponent((GridLayout)event.getSelectedComponent())) {
                    LayoutEditor.CustomDesignSelectedComponentEvent customDesignSelectedComponentEvent =
                            new LayoutEditor.CustomDesignSelectedComponentEvent(event, event.getSelectedComponent(), event.getDataSource());
                    if (event.getSourceComponentSelectedEvent() != null) {
                        customDesignSelectedComponentEvent.setSourceComponentSelectedEvent(event.getSourceComponentSelectedEvent());
                    }
                    editor.processSelectedComponentEvent(customDesignSelectedComponentEvent);
                } else {
                    Component c = event.getSelectedComponent();
                    if (c != null) {

                        GridLayout parentLayout =  (c.getParent() instanceof GridLayout) ?
                                (GridLayout) c.getParent() : null;

                        // A child of a design GridLayout is passed on to the editor as the sole
                        // selected object of the original event.
                        if (parentLayout != null && ModelHelper.isDesignLayoutComponent(parentLayout)) {
                            editor.setSelectedComponentEvent(event, new Object[]{c});
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the context menu once. Every right-click first hides all items and then shows only
     * those that apply to the clicked targets.
     */
    private void initContextMenu() {
        ContextMenu menu = new ContextMenu(ComponentHierarchy.this, false);

        MenuItem copyItem = menu.addItem(CAPTION_COPY, (Command & Serializable) menuItem -> {
            copyComponentsToClipboard(getTargets());
        });

        // Deletion runs only when the copy succeeded. copyComponentsToClipboard returns false for
        // root-level components and grid rows, and then nothing is removed.
        MenuItem cutItem = menu.addItem(CAPTION_CUT, (Command & Serializable) menuItem -> {
            if (copyComponentsToClipboard(getTargets())) {
                getTargets().forEach(component -> deleteComponent(component, true));
                screenChanged();
            }
        });

        // screenChanged runs once after the whole batch rather than once per deleted component.
        MenuItem deleteItem = menu.addItem(CAPTION_REMOVE, (Command & Serializable) menuItem -> {
            getTargets().forEach(component -> deleteComponent(component, true));
            screenChanged();
        });

        // Paste uses only the first target. The listener shows this item only when exactly one
        // component is targeted.
        MenuItem pasteItem = menu.addItem(CAPTION_PASTE, (Command & Serializable) menuItem -> {
            pasteComponentsFromClipboard(getTarget());
        });

        MenuItem convertItem = menu.addItem(CAPTION_CONVERT, null);

        // One command serves every convert entry: the clicked item's text selects the
        // ConvertComponentInfo.
        Command convertCommand = (Command & Serializable) menuItem -> {
            Component target = getTarget();

            ConvertComponentInfo info = CONVERT_COMPONENT_INFOS.get(menuItem.getText());

            convertComponentTo(target, info.getCastToModelClass(), info.getCastToComponentClass());
        };

        for (String s : CONVERT_COMPONENT_INFOS.keySet()) {
            convertItem.addItem(s, convertCommand);
        }

        MenuItem wrapItem = menu.addItem(CAPTION_WRAP, null);

        // One command serves every wrap entry and wraps all current targets together.
        Command wrapCommand = (Command & Serializable) menuItem -> {
            List targets = getTargets();

            WrapComponentInfo info = WRAP_COMPONENT_INFOS.get(menuItem.getText());

            wrapComponentInto(targets, info.getContainerModelClass(), info.getContainerClass());
        };

        for (String s : WRAP_COMPONENT_INFOS.keySet()) {
            wrapItem.addItem(s, wrapCommand);
        }

        ComponentHierarchy.this.addContextClickListener((ContextClickListener & Serializable) event -> {
            TreeContextClickEvent treeEvent = ((TreeContextClickEvent) event);

            // Only a real right-click opens the menu, or on macOS a left click with Ctrl held.
            if (isRightClick(treeEvent)) {
                if (treeEvent.getItemId() instanceof Component) {
                    Component itemId = (Component) treeEvent.getItemId();

                    List selected = new ArrayList();

                    // If the clicked item is in the selection, the whole selection is targeted.
                    // Otherwise the clicked item alone is targeted, but only when fewer than two
                    // items are selected. For example, with {a, b} selected, right-clicking c
                    // leaves the target list empty and no menu opens.
                    Set value = (Set) getValue();
                    if (value.contains(itemId)) {
                        selected.addAll(value);
                    } else if (value.size() < 2) {
                        selected.add(itemId);
                    }

                    if (!selected.isEmpty()) {
                        setTargets(selected);

                        menu.getItems().forEach(menuItem -> menuItem.setVisible(false));

                        // Paste and convert are offered only for a single target. Paste is never
                        // offered on a GridLayout item itself.
                        if (selected.size() == 1) {
                            if (isPasteAllowed() && !(itemId instanceof GridLayout)) {
                                pasteItem.setVisible(true);
                            }

                            // Convert entries start hidden and are shown one by one. The parent
                            // "Convert to" item becomes visible as soon as any child entry is
                            // valid.
                            convertItem.getChildren().forEach(menuItem -> menuItem.setVisible(false));

                            Screen screen = designer.getScreen();
                            for (MenuItem convertChildItem : (List<MenuItem>) convertItem.getChildren()) {
                                ConvertComponentInfo info = CONVERT_COMPONENT_INFOS.get(convertChildItem.getText());
                                if (!(ComponentHierarchy.this.isComponentParent(itemId)) && info.isValid(itemId, screen)) {
                                    convertChildItem.setVisible(true);

                                    convertItem.setVisible(true);
                                }
                            }
                        }

                        // The flags start true, and any single target that fails a check turns the
                        // action off for the whole group.
                        boolean canDelete = true;
                        boolean canWrap = true;
                        boolean canCut = true;

                        // The first target's parent is the reference parent. Cut and wrap require
                        // every target to share it.
                        HasComponents commonParent = ((Component) selected.get(0)).getParent();
                        for (Component component : (List<Component>) selected) {
                            boolean isTab = component instanceof Tab;
                            boolean buttonsPanelInTable = (component instanceof ButtonsPanel)
                                    && (component.getParent() instanceof Table
                                    || component.getParent() instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tree);
                            boolean otherParent = component.getParent() != commonParent;
                            // Several grid children cannot be wrapped at once, although a single
                            // grid child can.
                            boolean gridChild = selected.size() > 1 && component.getParent() instanceof GridLayout;

                            if (!checkComponent(component) || ComponentHierarchy.this.isComponentParent(component)) {
                                canDelete = false;
                            }
                            // Wrapping needs a Layout ancestor, and the target must not itself be
                            // a Layout, a Tab, a root-level or panel child, or a ButtonsPanel
                            // inside a table or tree.
                            if (ModelHelper.findParentComponent(component, Layout.class) == null
                                    || component instanceof Layout || !checkComponent(component) || isTab
                                    || buttonsPanelInTable || otherParent || gridChild) {
                                canWrap = false;
                            }
                            if (!checkComponent(component) || isTab || buttonsPanelInTable || otherParent) {
                                canCut = false;
                            }
                        }

                        deleteItem.setVisible(canDelete);

                        wrapItem.setVisible(canWrap);

                        // Copy uses the cut checks because both serialize the targets. Cut
                        // additionally needs the delete checks.
                        copyItem.setVisible(canCut);

                        cutItem.setVisible(canCut && canDelete);

                        // Split panel entries stay visible only for one or two targets, since a
                        // split panel holds two components.
                        if (canWrap) {
                            wrapItem.getChildren().stream()
                                    .filter(menuItem -> menuItem.getText().contains("SplitPanel"))
                                    .forEach(menuItem -> menuItem.setVisible(selected.size() < 3));
                        }

                        // The menu opens only if some top-level item remained visible. Otherwise
                        // the right-click shows nothing.
                        menu.getItems().stream()
                                .filter(MenuItem::isVisible)
                                .findFirst()
                                .ifPresent(menuItem -> menu.open(treeEvent.getClientX(), treeEvent.getClientY()));
                    }
                }
            }
        });
    }

    private boolean isRightClick(TreeContextClickEvent event) {
        return (event.getButton() == MouseButton.RIGHT)
                || (SystemInfo.isMac && event.isCtrlKey()
                        && (event.getButton() == MouseButton.LEFT));
    }

    /**
     * Returns the first context target, or null when none is set.
     */
    private Component getTarget() {
        return contextClickTarget.stream().findFirst().orElse(null);
    }

    private List<Component> getTargets() {
        return contextClickTarget;
    }

    /**
     * Stores the caller's list itself. refresh() later clears whatever list is held here.
     */
    private void setTargets(List<Component> contextClickTarget) {
        this.contextClickTarget = contextClickTarget;
    }

    public Screen getScreen() {
        return designer.getScreen();
    }

    /**
     * Replaces a component with a new one built from its model cast to modelClass. The parent
     * index and the parent's expand id are read before removal, because afterwards the component
     * is no longer in its parent. In a GridLayout the old component stays until replaceComponent
     * swaps it in the same cell. Anywhere else it is deleted first and the new one is inserted at
     * the old index. If the model cannot be found, nothing changes.
     */
    private void convertComponentTo(Component component,
                                    Class<? extends ComponentModel> modelClass,
                                    Class<? extends Component> componentClass) {
        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();

        ComponentModel model = componentModelMapper.getModel(component);
        if (model == null) {
            return;
        }
        ComponentModel castModel = model.castTo(modelClass);

        HasComponents parent = component.getParent();

        int index = -1;
        if (parent instanceof AbstractOrderedLayout) {
            index = ((AbstractOrderedLayout) parent).getComponentIndex(component);
        }

        // The parent's expand value must be captured now, so it can be given back to the new
        // component if the converted one was the expanded child.
        String expandId = (String) GuiComponentProperties.EXPAND.getValue(parent);

        XmlTag tag = component instanceof XmlTagOwner ? ((XmlTagOwner) component).getTag() : null;

        // The XML tag is deleted only when the component has none. An existing tag is kept so
        // convertComponent can rewrite it for the new type.
        if (!(parent instanceof com.vaadin.ui.GridLayout)) {
            deleteComponent(component, tag == null);
        }

        Component newComponent = componentModelMapper.createEditableComponent(castModel, componentClass);
        if (newComponent instanceof Identifiable) {
            ((Identifiable) newComponent).setComponentId(castModel.getId());
        }

        // Table columns are copied explicitly. When converting to a GroupTable, its datasource is
        // also converted to a GroupDatasourceComponent by the same method, and the loop stops at
        // the first matching datasource.
        if (newComponent instanceof Table) {
            PropertyValue columnsProperty = castModel.getProperty(GuiComponentProperties.TABLE_COLUMNS);
            if (columnsProperty != null && columnsProperty.getValue() != null) {
                ((Table) newComponent).setColumns((TableColumns) columnsProperty.getValue());
            }

            PropertyValue datasourceProperty = castModel.getProperty(GuiComponentProperties.TABLE_DATASOURCE);
            if (newComponent instanceof GroupTable
                    && datasourceProperty != null && datasourceProperty.getValue() != null) {
                String datasourceId = (String) datasourceProperty.getValue();
                for (AbstractDatasourceComponent component2 : ModelHelper.findRootWindowNN(parent).getAllDatasources()) {
                    if (Objects.equals(component2.getComponentId(), datasourceId) && !(component2 instanceof GroupDatasourceComponent)) {
                        convertComponentTo(component2, GroupDatasourceComponentModel.class, GroupDatasourceComponent.class);

                        break;
                    }
                }
            }
        } else if (newComponent instanceof HasOptionsDatasource && component instanceof HasOptionsDatasource) {
            String targetOptions = ((HasOptionsDatasource) newComponent).getOptionsData();
            String sourceOptions = ((HasOptionsDatasource) component).getOptionsData();

            // The options datasource is carried over only when the new component has none of its
            // own and the old one has a non-blank value.
            if (StringUtils.isBlank(targetOptions) && StringUtils.isNotBlank(sourceOptions)) {
                try {
                    GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY.setValue(newComponent, sourceOptions);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set optionsDatasource property to cast component");
                }
            }
        }

        // With an existing tag, isAddTag=false stops the insertion below from creating a second
        // XML tag.
        if (tag != null && newComponent instanceof AbstractComponent) {
            FormHelper.putUserData(((AbstractComponent) newComponent), "isAddTag", false);
        }

        // Old ids are removed first so the new component can take the same id. Otherwise
        // setComponentId would see the id as taken and generate a different one.
        if (parent instanceof com.vaadin.ui.GridLayout) {
            deleteComponentIdRecursively(component);
            if (newComponent instanceof Identifiable && StringUtils.isNotBlank(castModel.getId())) {
                setComponentId(newComponent, castModel.getId(), true);
            }
            componentProcessor.replaceComponent((com.vaadin.ui.GridLayout) parent, component, newComponent);
        } else {
            addComponent(newComponent, index, parent, castModel);
        }

        // Runs after insertion, so the XML for the old tag is turned into the new component's tag
        // once the new component is in the layout.
        if (tag != null && component instanceof XmlTagOwner) {
            componentProcessor.convertComponent((XmlTagOwner) component, newComponent);
        }

        expandItemsUp(newComponent);

        // Restores expand only when the new component kept the id that the parent had been
        // expanding.
        if (StringUtils.isNotBlank(expandId) && newComponent instanceof Identifiable) {
            String componentId = ((Identifiable) newComponent).getComponentId();
            if (Objects.equals(expandId, componentId)) {
                try {
                    GuiComponentProperties.EXPAND.setValue(parent, componentId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set expand property to parent");
                }
            }
        }

        screenChanged();
    }

    /**
     * Wraps all targets into one new container placed where the first target was. Under a
     * GridLayout or AbstractSplitPanel the container replaces the first target in place. Under any
     * other parent it is inserted at the first target's index. A TabSheet container gets one "Tab"
     * child, and the targets go into that tab. Targets are moved in list order and then wrapTags
     * rewrites their XML.
     */
    private void wrapComponentInto(List<Component> targets,
                                   Class<? extends ComponentModel> modelClass,
                                   Class<? extends HasComponents> containerClass) {
        // An empty target list is rejected before anything is created.
        Component first = targets.stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No component to wrap"));

        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();

        ComponentModel containerModel;
        try {
            // Instantiation failures are rethrown unchecked, and nothing has been changed in the
            // layout by then.
            containerModel = modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        HasComponents container = (HasComponents) componentModelMapper.createEditableComponent(containerModel, containerClass);

        HasComponents parent = first.getParent();
        if (parent instanceof com.vaadin.ui.GridLayout || parent instanceof AbstractSplitPanel) {
            if (parent instanceof com.vaadin.ui.GridLayout) {
                componentProcessor.replaceComponent((com.vaadin.ui.GridLayout) parent, first, container);
            } else {
                ((ComponentContainer) parent).replaceComponent(first, container);
            }
        } else {
            int index = -1;
            if (parent instanceof AbstractOrderedLayout) {
                index = ((AbstractOrderedLayout) parent).getComponentIndex(first);
            }
            addComponent(container, index, parent);
        }

        // The tab is given the id "tab" with generateIfTaken, so if "tab" is already registered it
        // gets a type-based generated id instead.
        if (container instanceof TabSheet) {
            Tab tab = (Tab) componentModelMapper.createEditableComponent(new TabModel(), Tab.class);
            setComponentId(tab, "tab", true);
            componentProcessor.addTab(tab,
                    (TabSheet) container, "Tab", 0);
            container = tab;
        }

        String expandId = null;
        for (Component wrapped : targets) {
            // Read anew for each target, because a match earlier in the loop changes the parent's
            // expand to the container's id.
            String expandValue = (String) GuiComponentProperties.EXPAND.getValue(parent);
            Alignment alignment = null;
            if (parent instanceof AbstractOrderedLayout) {
                alignment = ((AbstractOrderedLayout) parent).getComponentAlignment(wrapped);
            }

            // Targets are removed without deleting their tags (false), because wrapTags moves the
            // tags afterwards. Grid and split panel parents are skipped, since the first target
            // was already replaced there.
            if (parent instanceof ComponentContainer
                    && !(parent instanceof com.vaadin.ui.GridLayout) && !(parent instanceof AbstractSplitPanel)) {
                componentProcessor.remove(wrapped, (ComponentContainer) parent, false);
            }

            String componentId = null;
            if (wrapped instanceof Identifiable && container instanceof Identifiable) {
                componentId = ((Identifiable) wrapped).getComponentId();
                // Only the first target that is the parent's expanded child counts. The container
                // gets the id "<wrappedId>_<container XML name>", made unique, and that id becomes
                // the parent's expand. The wrapped component becomes the container's expand. A Tab
                // container never takes part.
                if (StringUtils.isNotBlank(expandValue)
                        && !(container instanceof Tab)
                        && Objects.equals(expandValue, componentId) && expandId == null) {
                    expandId = makeUniqueId(container, componentId + "_" + containerModel.getXmlName());
                    setComponentId(container, expandId, true);
                }
            }

            // isAddTag=false keeps the move into the container from creating fresh XML tags.
            if (wrapped instanceof AbstractComponent) {
                FormHelper.putUserData(((AbstractComponent) wrapped), "isAddTag", false);
            }
            // Appending with index -1 keeps the targets in their original relative order inside
            // the container.
            addComponent(wrapped, -1, container);

            // Alignment is kept only when both the old parent and the container are ordered
            // layouts.
            if (alignment != null && container instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) container).setComponentAlignment(wrapped, alignment);
            }

            expandItemsUp(wrapped);

            if (componentId != null && expandId != null) {
                try {
                    GuiComponentProperties.EXPAND.setValue(container, componentId);
                    GuiComponentProperties.EXPAND.setValue(parent, expandId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    log.warn("Unable to set expand property");
                }
            }
        }

        componentProcessor.wrapTags(targets, container);

        screenChanged();
    }

    /**
     * True for components that may be edited structurally. Root-level components and direct
     * children of the root, panel contents, grid rows and the initial layout are excluded.
     */
    private boolean checkComponent(Component component) {
        boolean isRootLevel = component instanceof RootComponent
                || component.getParent() instanceof RootComponent;
        boolean inPanel = component.getParent() instanceof Panel;
        boolean isGridRow = component instanceof GridRow;
        boolean isInitialLayout = component instanceof InitialLayout;

        return !isRootLevel && !inPanel && !isGridRow && !isInitialLayout;
    }

    /**
     * The "inherited" and "modified" style names mark components that belong to an ancestor
     * screen. Delete, cut and convert refuse them.
     */
    public boolean isComponentParent(Component component) {
        return ComponentHelper.containsStyleName(component, "inherited") ||
                ComponentHelper.containsStyleName(component, "modified");
    }

    /**
     * Registers the attach/detach listeners and adds items for the whole tree under target. If
     * nothing is selected, it selects target's first child and expands its subtree, which assumes
     * target has at least one child.
     */
    public void postInit() {
        updateSubtree(target, null, true);

        if (((Set) getValue()).isEmpty()) {
            Component component = target.iterator().next();

            setValue(ImmutableSet.of(component));
            expandItemsRecursively(component);
        }
    }

    /**
     * Removes a component, then moves the selection to a neighbor. Guard clauses silently skip
     * grid rows, components from an ancestor screen, components whose model is PARENT or MODIFIED,
     * root-level components, and children of a Panel or LoginForm. The inheritance refresh at the
     * end runs even when no removal happened.
     */
    public void deleteComponent(Component component, boolean deleteTag) {
        if (component instanceof GridRow) {
            return;
        }

        if (isComponentParent(component)) {
            return;
        }

        ComponentModel model = designer.getComponentModelMapper().getModel(component);
        if (model.getInheritanceState() == InheritanceState.PARENT
                || model.getInheritanceState() == InheritanceState.MODIFIED) {
            return;
        }

        if (component instanceof RootComponent || component.getParent() instanceof RootComponent) {
            return;
        }

        if ((component.getParent() instanceof Panel) || (component.getParent() instanceof LoginForm)) {
            return;
        }

        ComponentContainer componentParent = getComponentParent(component);
        if (componentParent != null) {
            Object neighbor;
            // Siblings are taken from the tree, not from the component's container, because grid
            // and form children are grouped under rows and columns there.
            HierarchicalContainer containerDataSource = (HierarchicalContainer) getContainerDataSource();
            Object treeParent = containerDataSource.getParent(component);
            List<Object> siblings = new ArrayList<Object>(treeParent != null
                    ? containerDataSource.getChildren(treeParent) : containerDataSource.rootItemIds());
            int siblingIndex = siblings.indexOf(component);
            // The next sibling is preferred, then the previous one, then the parent. For example,
            // with siblings [a, b, c], deleting c selects b, and deleting an only child selects
            // its container.
            if (siblingIndex >= 0 && siblingIndex + 1 < siblings.size()) {
                neighbor = siblings.get(siblingIndex + 1);
            } else {
                if (siblingIndex > 0) {
                    neighbor = siblings.get(siblingIndex - 1);
                } else {
                    neighbor = componentParent;
                }
            }

            componentProcessor.remove(component, componentParent, deleteTag);

            // Compressing after removal closes gaps that the removed component left in a grid or
            // form.
            if (componentParent instanceof GridLayout) {
                ((GridLayout) componentParent).compress();
            } else if (componentParent instanceof Form) {
                ((Form) componentParent).compress();
            }

            deleteComponentIdRecursively(component);

            Object selection;
            // The neighbor may be the parent container itself, which might not be a tree item. The
            // fallbacks are an InternalPart's owner, and then the container.
            if (containsId(neighbor)) {
                selection = neighbor;
            } else if (componentParent instanceof InternalPart) {
                selection = ((InternalPart) componentParent).getOwner();
            } else {
                selection = componentParent;
            }

            if (selection != null) {
                setValue(ImmutableSet.of(selection));
            }
        }
        if (tools.isScreenExtends()) {
            inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * A FormColumn is not held by a ComponentContainer, so its form stands in as the container.
     * Any other non-container parent gives null.
     */
    @Nullable
    private ComponentContainer getComponentParent(Component component) {
        if (component.getParent() instanceof ComponentContainer) {
            return (ComponentContainer) component.getParent();
        } else {
            return component instanceof FormColumn ? ((FormColumn) component).getForm() : null;
        }
    }

    /**
     * Walks the subtree and unregisters every id in it. Container implementations are walked
     * through getOwnComponents, and other HasComponents through their iterator.
     */
    private void deleteComponentIdRecursively(Component component) {
        deleteComponentId(component);
        if (component instanceof Container) {
            for (Component component1 : ((Container) component).getOwnComponents()) {
                deleteComponentIdRecursively(component1);
            }
        } else {
            if (component instanceof HasComponents) {
                for (Component component1 : (HasComponents) component) {
                    deleteComponentIdRecursively(component1);
                }
            }
        }
    }

    /**
     * Unregisters the component from both maps. Null and non-Identifiable components are ignored.
     */
    private void deleteComponentId(Component component) {
        if (component == null || !(component instanceof Identifiable)) {
            return;
        }
        String s = idMap.remove(component);
        if (s != null) {
            componentMap.remove(s);
        }
    }

    /**
     * Serializes each component's model into one byte array. The XmlTag property values are stored
     * in a parallel list and then cleared from the model tree before serializing. Returns false at
     * the first root-level component or grid row, without touching the clipboard. markAsDirty
     * makes the tree paint again after the clipboard changes.
     */
    public boolean copyComponentsToClipboard(Collection<Component> components) {
        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        Clipboard clipboard = designer.getClipboard();
        byte[][] contents = new byte[components.size()][];
        List tags = new ArrayList<>();

        int index = 0;
        for (Component component : components) {
            if (component instanceof RootComponent || component.getParent() instanceof RootComponent) {
                return false;
            }
            if (component instanceof GridRow) {
                return false;
            }

            ComponentModel model = componentModelMapper.getModel(component);
            if (model != null) {
                PropertyValue property = model.getProperty(GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY);
                tags.add(property != null ? property.getValue() : null);

                clearXmlTagComponents(model);
            }

            byte[] bytes = ComponentModelMapper.serializeModel(model);
            contents[index++] = bytes;
        }

        // Marking the content as ComponentModel is what isPasteAllowed and
        // pasteComponentsFromClipboard check before reading it.
        clipboard.setContent(contents, ComponentModel.class);
        clipboard.setComponentTags(tags);
        markAsDirty();

        return true;
    }

    /**
     * Clears the tag property on the model and on every descendant model.
     */
    private void clearXmlTagComponents(ComponentModel model) {
        model.setProperty(GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY, null);

        for (ComponentModel child : model.getChildComponents()) {
            clearXmlTagComponents(child);
        }
    }

    public void clearHistoryStates() {
        this.historyStates.clear();
    }

    /**
     * Callers invoke this once after a batch of edits so the designer analyzes the layout again.
     */
    public void screenChanged() {
        designer.analyzeLayout();
    }

    private boolean isPasteAllowed() {
        Clipboard clipboard = designer.getClipboard();
        return !clipboard.isEmpty() && clipboard.getType() == ComponentModel.class;
    }

    /**
     * Turns each clipboard entry into a new component and appends it to parent. Each copy gets a
     * new random internal UUID. The saved XmlTag at the same index is attached inside an IntelliJ
     * read action, and isDeletePrevTag=false is set on the component. The pasted components are
     * then copied back, so the clipboard holds them, with any ids changed on insertion, instead of
     * the originals.
     */
    public void pasteComponentsFromClipboard(Component parent) {
        Clipboard clipboard = designer.getClipboard();
        if (!clipboard.isEmpty() && clipboard.getType() == ComponentModel.class) {
            List pasted = new ArrayList();

            byte[][] content = clipboard.getContent();
            List componentTags = clipboard.getComponentTags();

            for (int index = 0; index < content.length; index++) {
                ComponentModel model = ComponentModelMapper.unserializeModel(content[index]);
                // Components are created in the RootWindow that holds the paste target.
                Component created = designer.getComponentModelMapper()
                        .createEditableComponent(model, model.getComponentClass(), RootWindow.getInstance(parent));

                if (created instanceof Identifiable) {
                    ((Identifiable) created).setInternalId(UUID.randomUUID());
                }

                // Tags are stored by the same index as the serialized models.
                XmlTag tag = (XmlTag) componentTags.get(index);
                if (tag != null && created instanceof XmlTagOwner) {
                    ApplicationManager.getApplication().runReadAction(() -> {
                        ((XmlTagOwner) created).setTag(tag);
                    });

                    if (created instanceof AbstractComponent) {
                        FormHelper.putUserData(((AbstractComponent) created), "isDeletePrevTag", false);
                    }
                }

                addComponent(created, -1, parent, model);
                pasted.add(created);
            }

            screenChanged();

            copyComponentsToClipboard(pasted);
        }
    }

    /**
     * Inserts a component relative to destination, which may be a container to receive it or a
     * sibling to insert after. Internal grid or horizontal layouts redirect to their parent, and a
     * RootWindow redirects to its layout. Each failed check shows a notification and returns. The
     * model's id is registered before insertion, and on failure it is removed again only if this
     * call added it.
     */
    public void addComponent(Component component, int index, Component destination, @Nullable ComponentModel model) {
        if (destination instanceof InternalGridLayout || destination instanceof InternalHorizontalLayout) {
            if (destination.getParent() == null) {
                CubaNotificationsManager.showNotification("Layout error", "InternalGridLayout has not parent component");

                return;
            }
            destination = destination.getParent();
        }

        if (destination instanceof RootWindow) {
            Component layout = ((RootWindow) destination).getLayout();
            if (layout != null) {
                destination = layout;
            }
        }

        if (!UiHelper.allowInsert(destination)) {
            CubaNotificationsManager.showNotification("Element can not be overridden");

            return;
        }

        if (component != null && !UiHelper.allowInsertToMainWindowLayout(destination, component)) {
            CubaNotificationsManager.showNotification(String.format("Element with the same name(%s) already exists in layout",
                    component.getClass().getSimpleName()));

            return;
        }

        if (component instanceof Tab && !(destination instanceof TabSheet)) {
            CubaNotificationsManager.showNotification("Layout error", "Cannot add component here");

            return;
        }

        // Non-visual components other than data, dsContext, actions and timers are passed to the
        // drop handler with the nearest ComponentContainer. They are never inserted directly.
        if (component instanceof NoGuiComponent) {
            if (!(component instanceof Data)
                    && !(component instanceof DsContext)
                    && !(component instanceof Actions)
                    && !(component instanceof Timers)) {
                ComponentContainer container = null;
                if (destination instanceof ComponentContainer) {
                    container = (ComponentContainer) destination;
                } else {
                    if (destination.getParent() instanceof ComponentContainer) {
                        container = (ComponentContainer) destination.getParent();
                    }
                }
                if (container != null) {
                    dropHandler.processNoGuiComponent(container, component);
                }

                return;
            }
        }

        boolean idRegistered = false;
        if (model != null) {
            String id = model.getId();
            if (component instanceof Identifiable && StringUtils.isNotBlank(id)) {
                // True only when the component had no id entry before, so a rollback never removes
                // an id it already owned.
                idRegistered = !idMap.containsKey(component);
                setComponentId(component, id, true);
            }
        }

        // A GridRow destination puts the component into free space in that row. A full row causes
        // a notification and an id rollback.
        if (destination instanceof GridRow) {
            GridRow row = (GridRow) destination;
            GridLayout gridLayout = (GridLayout) row.getParent();
            int indexOf = gridLayout.getGridRows().indexOf(row);
            if (!componentProcessor.insertLazy(gridLayout, indexOf, component)) {
                CubaNotificationsManager.showNotification("Layout error", "There is no space in this row");
                if (idRegistered) deleteComponentId(component);

                return;
            }
        } else if (destination instanceof FormColumn) {
            FormColumn column = (FormColumn) destination;
            Form form = column.getForm();
            int indexOf = column.getForm().getFormColumns().indexOf(column);
            int rows = form.getRows();
            // Uses the first empty row in the column and grows the form by one row when all rows
            // are full. For example, with rows = 3 and rows 0 to 2 occupied, row 3 is used and the
            // form gets 4 rows.
            for (int row = 0; row <= rows; row++) {
                if (form.getComponent(indexOf, row) != null) {
                    continue;
                }

                if (row == rows) {
                    form.setRows(rows + 1);
                }
                componentProcessor.add(component, form, indexOf, row);

                break;
            }
        } else if (destination instanceof HasComponents && checkPopupButtonVersion(destination)
                && (!(destination instanceof SelectiveContainer)
                || ((SelectiveContainer) destination).canContain(component))) {
            HasComponents components = ((HasComponents) destination);

            try {
                addComponent(component, index, components);
            } catch (UnsupportedOperationException e) {
                handleExceptionOnAddition(e);
                if (idRegistered) deleteComponentId(component);

                return;
            }
        } else {
            HasComponents parent = destination.getParent();
            if (parent instanceof GridLayout) {
                GridLayout layout = (GridLayout) parent;
                Area componentArea = layout.getComponentArea(destination);
                // Starts at the cell right of the destination's area and wraps to the next row at
                // the last column. In a 4-column grid, a destination ending at column 3 of row 0
                // starts the search at column 0 of row 1.
                int column = componentArea.getColumn2() + 1;
                int row = componentArea.getRow2();

                if (column == layout.getColumns()) {
                    row++;
                    column = 0;
                }

                // Skips occupied cells but accepts placeholders. The scan stops once the row
                // reaches the row count, and the add below may then throw.
                while (layout.getComponent(column, row) != null
                        && !(layout.getComponent(column, row) instanceof LayoutPlaceHolder)) {
                    column++;

                    if (column == layout.getColumns()) {
                        row++;
                        column = 0;
                    }

                    if (row >= layout.getRows()) {
                        break;
                    }
                }

                try {
                    componentProcessor.add(component, layout, column, row);
                } catch (OverlapsException | OutOfBoundsException e) {
                    // On overlap or out-of-bounds, the add is retried with -1, -1 and the
                    // processor picks the cell.
                    componentProcessor.add(component, layout, -1, -1);
                }
                if (model != null) {
                    String stringProperty = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (stringProperty != null) {
                        // The model stores alignment as an integer string that is passed to
                        // Vaadin's Alignment bitmask constructor. A non-numeric value would throw
                        // NumberFormatException.
                        int parseInt = Integer.parseInt(stringProperty);
                        layout.setComponentAlignment(component, new Alignment(parseInt));
                    }
                }
            } else if (parent instanceof AbstractOrderedLayout) {
                AbstractOrderedLayout layout = (AbstractOrderedLayout) parent;
                int componentIndex = layout.getComponentIndex(destination);

                try {
                    // Inserts directly after the destination sibling.
                    componentProcessor.add(component, layout, componentIndex + 1);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    if (idRegistered) deleteComponentId(component);

                    return;
                }
                if (model != null) {
                    String stringProperty = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (stringProperty != null) {
                        int parseInt = Integer.parseInt(stringProperty);
                        layout.setComponentAlignment(component, new Alignment(parseInt));
                    }
                }
            } else {
                try {
                    addComponent(component, index, parent);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    if (idRegistered) deleteComponentId(component);

                    return;
                }
            }
        }

        // Selecting through the overridden setValue also expands the new component's ancestors.
        setValue(ImmutableSet.of(component));
        if (tools.isScreenExtends()) {
            inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * Appends the exception message to the standard text when the message is not blank.
     */
    private void handleExceptionOnAddition(UnsupportedOperationException e) {
        String message = "Cannot add component here";
        if (StringUtils.isNotBlank(e.getMessage())) {
            message += ". " + e.getMessage();
        }

        CubaNotificationsManager.showNotification("Layout error", message);
    }

    /**
     * Puts the component into a container at index, or at the end. A ScrollBoxPanel receives it in
     * its internal layout, and a non-container target is silently ignored. The index is used only
     * when it is in range and the target is an ordered layout. For example, -1, or 5 with three
     * children, appends.
     */
    private void addComponent(Component component, int index, HasComponents components) {
        ComponentContainer internalLayout;
        if (components instanceof ScrollBoxPanel) {
            internalLayout = ((ScrollBoxPanel) components).getInternalLayout();
        } else {
            if (components instanceof ComponentContainer) {
                internalLayout = (ComponentContainer) components;
            } else {
                return;
            }
        }

        if (index >= 0 && index < internalLayout.getComponentCount()
                && components instanceof AbstractOrderedLayout) {
            componentProcessor.add(component, (ComponentContainer) components, index);
        } else {
            componentProcessor.add(component, internalLayout);
        }
    }

    public Project getProject() {
        return getTools().getApp().getProject();
    }

    public EditorTools getEditorTools() {
        return tools;
    }

    /**
     * Scans all items and selects the first one whose ModelHelper path equals path. A blank path
     * or no match leaves the selection unchanged.
     */
    public void setValueByPath(@Nullable String path) {
        if (StringUtils.isBlank(path)) {
            return;
        }
        for (Object item : getItemIds()) {
            if (!(item instanceof Component)) {
                continue;
            }
            String itemPath = ModelHelper.getPath((Component) item);
            if (path.equals(itemPath)) {
                select(ImmutableSet.of(item));

                return;
            }
        }
    }

    /**
     * Every programmatic selection also expands the tree down to the selected item.
     */
    @Override
    public void setValue(Object o) {
        super.setValue(o);

        expandNewItem(o);
    }

    /**
     * If any ancestor is collapsed, a full setValue with repaint is needed to show the expansion.
     * Otherwise only the selection is sent in a partial paint, and expandNewItem is skipped.
     */
    public void setValueDoNotRepaint(Object o) {
        Object parent = getParent(o);
        boolean needExpand = false;
        while (parent != null) {
            if (!isExpanded(parent)) {
                needExpand = true;

                break;
            }
            parent = getParent(parent);
        }
        if (needExpand) {
            doNotRepaint = false;
            setValue(ImmutableSet.of(o));
        } else {
            doNotRepaint = true;
            super.setValue(ImmutableSet.of(o));
        }
    }

    /**
     * Expands the ancestors of the first item in the value. It climbs while the ancestor has
     * children, so it stops at the first childless one or at the top.
     */
    private void expandNewItem(Object o) {
        Object first = null;
        if (o instanceof Set) {
            Iterator iterator = ((Set) o).iterator();
            if (iterator.hasNext()) {
                first = iterator.next();
            }
        } else {
            first = o;
        }
        if (first != null) {
            Object parent = getParent(first);
            while (parent != null && hasChildren(parent)) {
                expandItem(parent);
                parent = getParent(parent);
            }
        }
    }

    /**
     * Fixed names are returned for the root, layout, fragment and window types. A placeholder is
     * resolved to the component it stands for. All other components return their current item
     * caption.
     */
    public String getComponentName(Component component) {
        if (component instanceof RootComponent) {
            return "Root";
        } else if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        } else if (component instanceof Layout) {
            return "layout";
        } else if (component instanceof FragmentRoot) {
            return "fragment";
        } else if (component instanceof RootWindow) {
            return "window";
        }

        return getItemCaption(component);
    }

    /**
     * Uses the same fixed names as getComponentName. Otherwise it returns the registered id. With
     * generate=true and no id yet, it creates a type-based id that is not in idMap, so
     * setComponentId's taken check passes.
     */
    public String getComponentId(Component component, boolean generate) {
        if (component instanceof RootComponent) {
            return "Root";
        } else if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        } else if (component instanceof Layout) {
            return "layout";
        } else if (component instanceof FragmentRoot) {
            return "fragment";
        } else if (component instanceof RootWindow) {
            return "window";
        }
        String id = idMap.get(component);
        if (id == null && generate) {
            id = generateId(component);
            setComponentId(component, id, false);
        }

        return id;
    }

    /**
     * The icon is chosen by class. A placeholder uses its instance's class, and an AliasComponent
     * annotation substitutes its value class. A GenericAddon gets a URL under the current page
     * location. Every other class gets a classpath PNG named by its canonical class name.
     */
    protected Resource getComponentIcon(Component component) {
        Class<?> type = component.getClass();
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
            type = component.getClass();
        }
        if (type.isAnnotationPresent(AliasComponent.class)) {
            AliasComponent annotation = type.getAnnotation(AliasComponent.class);
            type = annotation.value();
        }

        if (type == GenericAddon.class) {
            return new ExternalResource(Page.getCurrent().getLocation() + "resource-icon-" + ADDON_ICON + "-hierarchy", "image/png");
        }

        return new ClassResource(String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.png",
                type.getCanonicalName()));
    }

    /**
     * Returns id unchanged if it is already this component's id or no component uses it. Otherwise
     * it appends a counter, for example "table" when taken becomes "table_1", or "table_2" if that
     * is taken too.
     */
    public String makeUniqueId(Component component, String id) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        if (!ObjectUtils.equals(id, (String) idMap.get(component))) {
            if (id != null && idMap.containsValue(id)) {
                return generateId(component, id);
            }
        }
        return id;
    }

    /**
     * Registers id for the component in both maps, the tree item and the component itself. A null
     * id unregisters the component. If another component holds the id, a fresh type-based id from
     * generateId is used, not a variant of the requested id, or "Name taken" is thrown when
     * generateIfTaken is false.
     */
    public void setComponentId(Component component, String id, boolean generateIfTaken) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        String oldId = idMap.get(component);
        if (ObjectUtils.equals(id, oldId)) {
            return;
        }
        if (id != null && idMap.containsValue(id)) {
            if (generateIfTaken) {
                id = this.generateId(component);
            } else {
                throw new IllegalArgumentException("Name taken");
            }
        }
        componentMap.remove(oldId);
        idMap.remove(component);
        if (id != null) {
            componentMap.put(id, component);
            idMap.put(component, id);
        }
        Item item = getItem(component);
        if (item != null) {
            item.getItemProperty(PROPERTY_ID).setValue(id);
        }
        if (component instanceof Identifiable) {
            ((Identifiable) component).setComponentId(id);
        }
    }

    /**
     * With deferUpdate, the caption is also queued under the item's client key and a partial paint
     * is requested, so the client updates only this caption.
     */
    public void setComponentName(Component component, String caption, boolean deferUpdate) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        if (caption.equals(getItemCaption(component))) {
            return;
        }
        if (deferUpdate) {
            doNotRepaint = true;
            String key = itemIdMapper.key(component);
            waitUpdatableItemCaptions.put(key, caption);
        }
        setItemCaption(component, caption);
    }

    public void setComponentName(Component component, String caption) {
        setComponentName(component, caption, false);
    }

    /**
     * Tries base_1, base_2, and so on until idMap holds no such value.
     */
    private String generateId(Component component, String base) {
        String result;
        int counter = 1;
        result = base + "_" + counter++;
        while (idMap.containsValue(result)) {
            result = base + "_" + counter++;
        }
        return result;
    }

    /**
     * The base is the DisplayName value, or the class simple name when the annotation is missing,
     * in lower case. For example, an unannotated LookupField gives "lookupfield_1". The IFrame
     * name applies only when the class carries DisplayName.
     */
    private String generateId(Component component) {
        Class<? extends Component> type = component.getClass();
        DisplayName annotation = type.getAnnotation(DisplayName.class);
        String base;
        if (annotation == null) {
            base = type.getSimpleName();
        } else if (type == IFrame.class) {
            base = UiHelper.getIFrameName(false);
        } else {
            base = annotation.value();
        }
        base = base.toLowerCase();

        String result;
        int counter = 1;
        result = base + "_" + counter++;
        while (idMap.containsValue(result)) {
            result = base + "_" + counter++;
        }
        return result;
    }

    /**
     * Adds a tree item for a component newly attached to a watched container and places it among
     * its siblings. Panels other than ScrollBox are skipped, because updateSubtree handles their
     * content. Placeholders, unsuitable internal parts, already-present placeholder instances and
     * IGNORE_CHANGE components are also skipped.
     */
    public void componentAttachedToContainer(ComponentAttachEvent event) {
        HasComponents container = event.getContainer();

        if ((container instanceof Panel) && !(container instanceof ScrollBox)) {
            return;
        }
        Component attachedComponent = event.getAttachedComponent();
        if (attachedComponent instanceof LayoutPlaceHolder) {
            return;
        }
        if ((attachedComponent instanceof InternalPart)
                && !((InternalPart) attachedComponent).isSuitableFor(container)) {
            return;
        }
        if (attachedComponent instanceof EmptyContainerPlaceHolder
                && getItem(((EmptyContainerPlaceHolder) attachedComponent).getInstance()) != null) {
            return;
        }
        if (attachedComponent instanceof AbstractComponent &&
                ((AbstractComponent) attachedComponent).getData() == IGNORE_CHANGE) {
            return;
        }
        Component owner = null;
        if (container instanceof InternalPart) {
            owner = ((InternalPart) container).getOwner();
        }
        Item item = addItem(attachedComponent);
        String componentId = getComponentId(attachedComponent, false);
        item.getItemProperty(PROPERTY_ID).setValue(componentId);
        if (StringUtils.isNotBlank(componentId)) {
            // The caption is set first to the id or the simple name. getComponentName then returns
            // that caption, except for the fixed names of layout, window and fragment types.
            setComponentName(attachedComponent, getComponentId(attachedComponent, false));
        } else {
            setComponentName(attachedComponent, ComponentModelMapper.getComponentSimpleName(attachedComponent));
        }
        setItemCaption(attachedComponent, getComponentName(attachedComponent));
        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(attachedComponent));
        // The tree parent of a grid child is the row of its top cell. In a form, a component hangs
        // under its column unless it is a column or the form has no columns. Inside an
        // InternalPart, the owner acts as the parent.
        if (container instanceof GridLayout) {
            GridLayout layout = (GridLayout) container;
            int row1 = layout.getComponentArea(attachedComponent).getRow1();
            setParent(attachedComponent, layout.getGridRows().get(row1));
        } else if (container instanceof Form) {
            Form form = (Form) container;
            if (attachedComponent instanceof FormColumn || form.getFormColumns().isEmpty()) {
                setParent(attachedComponent, form);
            } else {
                int column1 = form.getComponentArea(attachedComponent).getColumn1();
                setParent(attachedComponent, form.getFormColumns().get(column1));
            }
        } else {
            setParent(attachedComponent, owner == null ? container : owner);
        }

        int position = 0;
        List list;
        if (container instanceof ScrollBoxPanel) {
            list = Lists.newArrayList(((ScrollBoxPanel) container).getInternalLayout());
        } else {
            if (container instanceof Form && attachedComponent instanceof FormColumn) {
                list = Lists.newArrayList(((Form) container).getFormColumns());
            } else {
                list = Lists.newArrayList(container);
            }
        }
        // Counts the earlier siblings that share the tree parent. In a grid only those in the same
        // row are counted, and placeholders are skipped. For example, in a layout [x, y, new] the
        // position is 2, so the new item moves after the second tree child.
        for (Component c : (List<Component>) list) {
            if (c == attachedComponent) break;
            if (container instanceof GridLayout && (c instanceof LayoutPlaceHolder
                    || ((GridLayout) container).getComponentArea(c).getRow1()
                    != ((GridLayout) container).getComponentArea(attachedComponent).getRow1())) {
                continue;
            }
            position++;
        }
        Collection children;
        HierarchicalContainer containerDataSource = (HierarchicalContainer) getContainerDataSource();
        if (position > 0) {
            if (container instanceof GridLayout) {
                GridLayout layout = (GridLayout) container;
                int row1 = layout.getComponentArea(attachedComponent).getRow1();
                children = containerDataSource
                        .getChildren(layout.getGridRows().get(row1));
            } else if (container instanceof Form) {
                Form form = (Form) container;
                if (attachedComponent instanceof FormColumn || form.getFormColumns().isEmpty()) {
                    children = containerDataSource
                            .getChildren(form);
                } else {
                    int column1 = form.getComponentArea(attachedComponent).getColumn1();
                    children = containerDataSource
                            .getChildren(form.getFormColumns().get(column1));
                }
            } else {
                children = containerDataSource.getChildren(owner == null ? container : owner);
            }

            int index = 0;
            if (children != null) {
                for (Object o : children) {
                    if (index == position - 1) {
                        containerDataSource.moveAfterSibling(attachedComponent, o);

                        break;
                    }
                    index++;
                }
            }
        } else {
            // With no earlier sibling, moveAfterSibling with null puts the item first.
            containerDataSource.moveAfterSibling(attachedComponent, null);
        }

        // Containers get their own subtree and listeners. Leaves, custom components and black
        // boxes are marked childless instead.
        if ((attachedComponent instanceof HasComponents)
                && !(attachedComponent instanceof CustomComponent)
                && !(attachedComponent instanceof BlackBox)) {
            updateSubtree((HasComponents) attachedComponent, null, true);
        } else {
            setChildrenAllowed(attachedComponent, false);
        }

        expandItemsUp(owner == null ? container : owner);
    }

    /**
     * Expands from the component upward, stopping before the RootComponent.
     */
    private void expandItemsUp(Component component) {
        for (Component parent = component; !(parent instanceof RootComponent) && parent != null;
             parent = parent.getParent()) {
            expandItem(parent);
        }
    }

    /**
     * Removes the item. For containers it also removes descendant items and unregisters the
     * listeners that updateSubtree added.
     */
    public void componentDetachedFromContainer(HasComponents.ComponentDetachEvent event) {
        Component detachedComponent = event.getDetachedComponent();
        if (detachedComponent instanceof AbstractComponent &&
                ((AbstractComponent) detachedComponent).getData() == IGNORE_CHANGE) {
            return;
        }
        removeItem(detachedComponent);
        if (detachedComponent instanceof HasComponents) {
            updateSubtree((HasComponents) detachedComponent, null, false);
        }
    }

    /**
     * Adds or removes (attach flag) the listeners and tree items for the whole subtree of c, and
     * recurses into child containers. BlackBox subtrees are ignored. A RootComponent registers on
     * its root window. explicitParent, when given, replaces c as the tree parent of the added
     * children.
     */
    private void updateSubtree(HasComponents c, @Nullable HasComponents explicitParent, boolean attach) {
        if (c instanceof BlackBox) {
            return;
        }
        if ((c instanceof HasComponents.ComponentAttachDetachNotifier) || (c instanceof RootComponent)) {
            HasComponents.ComponentAttachDetachNotifier notifier = c instanceof RootComponent ?
                    ((RootComponent) c).getRoot() : (HasComponents.ComponentAttachDetachNotifier) c;
            if (attach) {
                notifier.addComponentAttachListener(this);
                notifier.addComponentDetachListener(this);
            } else {
                notifier.removeComponentAttachListener(this);
                notifier.removeComponentDetachListener(this);
            }
        }
        // A panel's content becomes its child item. Content that is an InternalPart gets no item
        // of its own, and its children are attached directly under the panel through
        // explicitParent.
        if (c instanceof Panel && !(c instanceof ScrollBoxPanel)) {
            HasComponents content = (HasComponents) ((Panel) c).getContent();
            if (attach) {
                if (!(content instanceof InternalPart)) {
                    Item item = addItem(content);
                    item.getItemProperty(PROPERTY_ID).setValue(getComponentId(content, false));
                    setItemCaption(content, getComponentName(content));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(content));
                    setParent(content, explicitParent == null ? c : explicitParent);
                }
            } else {
                removeItem(content);
            }
            updateSubtree(content, content instanceof InternalPart ? c : null, attach);
        }
        if (c instanceof GridRow) {
            GridRow row = (GridRow) c;
            GridLayout gridLayout = (GridLayout) row.getParent();
            int indexOf = gridLayout.getGridRows().indexOf(row);

            int columns = gridLayout.getColumns();
            for (int column = 0; column < columns; column++) {
                Component component = gridLayout.getComponent(column, indexOf);
                Area componentArea = gridLayout.getComponentArea(component);
                // A spanning component is handled only at its top-left cell. One spanning columns
                // 0 to 1 of this row is added at column 0 and skipped at column 1.
                if (componentArea != null && componentArea.getRow1() == indexOf && componentArea.getColumn1() == column) {
                    if (!(component instanceof Modeled) || component instanceof LayoutPlaceHolder) {
                        continue;
                    }
                    if (attach) {
                        Item item = addItem(component);
                        item.getItemProperty(PROPERTY_ID).setValue(getComponentId(component, false));
                        setItemCaption(component, getComponentName(component));
                        item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));
                        setParent(component, explicitParent == null ? c : explicitParent);
                    } else {
                        removeItem(component);
                    }
                    if ((component instanceof HasComponents)
                            && !(component instanceof BlackBox)
                            && !(component instanceof CustomComponent)) {
                        updateSubtree((HasComponents) component, null, attach);
                    } else {
                        if (attach) {
                            setChildrenAllowed(component, false);
                        }
                    }
                }
            }
        } else if (c instanceof GridLayout) {
            GridLayout layout = (GridLayout) c;
            for (GridRow row : layout.getGridRows()) {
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
                    setParent(row, explicitParent == null ? c : explicitParent);
                } else {
                    removeItem(row);
                }
                updateSubtree(row, null, attach);
            }
            if (attach) {
                layout.addRowListener(this);
            } else {
                layout.removeRowListener(this);
            }
        } else {
            HasComponents source = c;
            if (c instanceof ScrollBoxPanel) {
                source = (HasComponents) ((ScrollBoxPanel) c).getContent();
            }
            if (c instanceof RootComponent) {
                source = (Panel) ((RootComponent) c).getCompositionRoot();
            }
            Collection collection;
            // A PopupButton shows only its popup component. A form shows its columns when it has
            // any. A FormColumn shows the non-empty cells of its column, in row order.
            if (c instanceof PopupButton) {
                collection = Lists.newArrayList(new Component[]{((PopupButton) c).getPopupComponent()});
            } else if (c instanceof Form) {
                if (((Form) c).getFormColumns().isEmpty()) {
                    collection = Lists.newArrayList(c.iterator());
                } else {
                    collection = Lists.newArrayList(((Form) c).getFormColumns());
                }
            } else if (c instanceof FormColumn) {
                collection = new ArrayList();
                Form form = ((FormColumn) c).getForm();
                int indexOf = form.getFormColumns().indexOf(c);
                for (int row = 0; row < form.getRows(); row++) {
                    Component component = form.getComponent(indexOf, row);
                    if (component != null) {
                        collection.add(component);
                    }
                }
            } else {
                collection = Lists.newArrayList(source.iterator());
            }
            for (Component component : (Collection<Component>) collection) {
                // Non-modeled components and layout placeholders never get tree items.
                if (!(component instanceof Modeled) || component instanceof LayoutPlaceHolder) {
                    continue;
                }
                if (attach) {
                    Item item = addItem(component);
                    item.getItemProperty(PROPERTY_ID).setValue(getComponentId(component, false));
                    setItemCaption(component, getComponentName(component));
                    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(component));
                    setParent(component, explicitParent == null ? c : explicitParent);
                } else {
                    removeItem(component);
                }
                if ((component instanceof HasComponents)
                        && !(component instanceof BlackBox)
                        && !(component instanceof CustomComponent)) {
                    updateSubtree((HasComponents) component, null, attach);
                } else {
                    if (attach) {
                        setChildrenAllowed(component, false);
                    }
                }
            }
        }
    }

    /**
     * Looks up a component by registered id, or returns null.
     */
    public Component getComponent(String name) {
        return componentMap.get(name);
    }

    /**
     * Drop accept criteria: the first matches the root item itself, and the second matches targets
     * in the root's subtree, checked to depth 1.
     */
    public ClientSideCriterion getIsRootCriterion() {
        return new TargetItemIs(this, this.target);
    }

    public ClientSideCriterion getIsChildOfRootCriterion() {
        return new TargetInSubtree(this.target, 1);
    }

    /**
     * Delete acts on the whole selection. Copy, cut and paste act only when exactly one item is
     * selected. Cut skips components from an ancestor screen.
     */
    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        super.changeVariables(source, variables);

        if ((variables.containsKey(VAR_DELETE))) {
            Set<Component> value = (Set<Component>) getValue();
            for (Component component : value) {
                deleteComponent(component, true);
            }
            if (!value.isEmpty()) {
                screenChanged();
            }
        }

        if (variables.containsKey(VAR_COPY)) {
            Component singleSelected = getSingleSelected();

            if (singleSelected != null) {
                copyComponentsToClipboard(ImmutableSet.of(singleSelected));
            }
        }

        if (variables.containsKey(VAR_CUT)) {
            Component singleSelected = getSingleSelected();

            if (singleSelected != null && !isComponentParent(singleSelected)) {
                copyComponentsToClipboard(ImmutableSet.of(singleSelected));
                deleteComponent(singleSelected, true);

                screenChanged();
            }
        }

        if (variables.containsKey(VAR_PASTE)) {
            Component singleSelected = getSingleSelected();

            if (singleSelected != null) {
                pasteComponentsFromClipboard(singleSelected);
            }
        }
    }

    /**
     * Each time the designer is shown, the root window is selected.
     */
    @Override
    public void visibilityChanged(boolean visible) {
        if (visible) {
            setValue(ImmutableSet.of(target.getRoot()));
        }
    }

    /**
     * A new row item goes under its grid layout, captioned with the simple class name.
     */
    @Override
    public void rowAdded(GridLayout layout, GridRow row, int index) {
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

    public RootWindow getRootWindow() {
        return target.getRoot();
    }

    @Nullable
    public Layout getLayout() {
        return target.getLayout();
    }

    /**
     * Re-parents each component under the row of its top-left cell. Cells covered by a span and
     * placeholder cells are skipped.
     */
    @Override
    public void childrenOrderUpdated(GridLayout layout) {
        int rows = layout.getRows();
        int columns = layout.getColumns();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                Component component = layout.getComponent(column, row);
                if (component == null || (component instanceof LayoutPlaceHolder)) {
                    continue;
                }
                Area componentArea = layout.getComponentArea(component);
                if (componentArea.getRow1() == row && componentArea.getColumn1() == column) {
                    setParent(component, layout.getGridRows().get(row));
                }
            }
        }
    }

    /**
     * Moves each row after its predecessor and the first row to the front, so tree order follows
     * getGridRows.
     */
    @Override
    public void rowOrderChanged(GridLayout layout) {
        HierarchicalContainer containerDataSource = (HierarchicalContainer) getContainerDataSource();
        for (int row = 0; row < layout.getGridRows().size(); row++) {
            GridRow gridRow = layout.getGridRows().get(row);
            GridRow previousId = null;
            if (row > 0) {
                previousId = layout.getGridRows().get(row - 1);
            }
            containerDataSource.moveAfterSibling(gridRow, previousId);
        }
    }

    public InheritanceManager getInheritanceManager() {
        return inheritanceManager;
    }

    public EditorTools getTools() {
        return tools;
    }

    /**
     * A partial paint sends only the flag, the selected item's key and the pending captions.
     * Otherwise the full tree is painted. The finally block ensures only one paint is partial,
     * even if painting throws.
     */
    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        try {
            if (doNotRepaint) {
                target.addAttribute(ATTRIBUTE_DO_NOT_REPAINT, true);
                String selectedId = itemIdMapper.key(getSingleSelected());
                // The selected key is omitted when that item also has a pending caption update.
                if (isUpdateItemSelected(selectedId)) {
                    target.addAttribute(ATTRIBUTE_SELECTED_ID, selectedId);
                }
                if (!waitUpdatableItemCaptions.isEmpty()) {
                    target.addAttribute(ATTRIBUTE_UPDATE_ITEM_CAPTIONS, waitUpdatableItemCaptions);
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
     * False only when the key matches one of the pending caption updates.
     */
    private boolean isUpdateItemSelected(String key) {
        if (waitUpdatableItemCaptions.isEmpty()) {
            return true;
        }
        for (String updatable : waitUpdatableItemCaptions.keySet()) {
            if (Objects.equals(key, updatable)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null unless exactly one item is selected.
     */
    public Component getSingleSelected() {
        Set value = (Set) getValue();

        return value.size() == 1 ? (Component) value.iterator().next() : null;
    }

    private boolean checkPopupButtonVersion(Component component) {
        return true;
    }

    /**
     * Removes every tree item but leaves the id registry and the registered listeners untouched.
     * refresh clears the registry.
     */
    public void setTarget(RootComponent target) {
        this.target = target;
        removeAllItems();
    }

    /**
     * Resets the id registry and transient paint, menu and history state. Tree items and listeners
     * are left as they are.
     */
    public void refresh() {
        idMap.clear();
        componentMap.clear();
        doNotRepaint = false;
        waitUpdatableItemCaptions.clear();
        contextClickTarget.clear();

        historyStates.clear();
        historyIdx = 0;
        applyingHistoryState = false;
    }

    public DesignerComponentProcessor getComponentProcessor() {
        return componentProcessor;
    }
}
