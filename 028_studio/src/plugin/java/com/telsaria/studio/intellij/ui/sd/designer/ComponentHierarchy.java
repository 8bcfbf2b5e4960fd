/*
 * Keeps a Swing tree beside the screen designer that mirrors the Vaadin component layout of the
 * designed screen as ComponentTreeNode objects, and routes add, delete, copy and paste of
 * components through it. postInit builds the model from the root window. While walking the layout,
 * updateItems subscribes this object to attach and detach events on each container, so later
 * layout changes reach componentAttachedToContainer and componentDetachedFromContainer and patch
 * the model in place. Grid rows are kept in step through the RowsListener callbacks. Two maps hold
 * each component id in both directions. Selection changes are deferred with invokeLater, and a
 * drag-and-drop insertion marker is painted over the rows.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.collect.Lists;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerEditor;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.intellij.ui.sd.designer.action.ActionManager;
import com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler.ProcessNoGuiComponent;
import com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler.VerticalDropLocation;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentHelpAction;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner.VisibilityChangeListener;
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.LayoutEditor.ComponentDeleteListener;
import com.telsaria.studio.ui.sd.layout.LayoutEditor.ComponentSelectListener;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout.RowsListener;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timers;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.JBColor;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.JBUI;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HasComponents.ComponentAttachDetachNotifier;
import com.vaadin.ui.HasComponents.ComponentAttachEvent;
import com.vaadin.ui.HasComponents.ComponentAttachListener;
import com.vaadin.ui.HasComponents.ComponentDetachEvent;
import com.vaadin.ui.HasComponents.ComponentDetachListener;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.Panel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves as the listener for designer visibility, grid-row changes and component
 * attach and detach events. As a DataProvider it answers the IDE's delete, cut, copy and paste
 * requests with a ComponentHierarchyActionHandler.
 */
public class ComponentHierarchy extends Tree implements VisibilityChangeListener,
        RowsListener,
        DataProvider,
        ComponentAttachListener,
        ComponentDetachListener {

    private static Logger log = Logger.getInstance(ComponentHierarchy.class);

    private static final Color LINE_COLOR = new JBColor(0x6382BF, 0x6382BF);
    private static final long serialVersionUID = 1L;

    /**
     * User-data key under which setComponentName stores a component's display name on an
     * AbstractComponent.
     */
    public static final String COMPONENT_NAME_KEY = "componentName";

    /**
     * Root of the designed screen. buildModel reads its root window and getRootWindow and
     * getScreenLayout delegate to it. setTarget can replace it, but the tree model is not rebuilt
     * by that call.
     */
    private RootComponent target;
    private EditorTools tools;
    private InheritanceManager inheritanceManager;

    private ScreenLayoutDesigner designer;

    public final DesignerComponentProcessor componentProcessor;

    /**
     * Inverse maps of component to id and id to component. Only setComponentId puts entries, and a
     * taken id is either rejected or replaced by a generated one, so an id never points to two
     * components. deleteComponentId and refresh remove entries from both maps.
     */
    private HashMap<Component, String> idMap = new HashMap<>();
    private HashMap<String, Component> componentMap = new HashMap<>();

    /**
     * Stays null until postInit runs. selectValue returns early while it is null, and methods such
     * as deleteComponent and areChildrenAllowedAndContains dereference it, so they need postInit
     * to have run first.
     */
    private ComponentHierarchyTreeModel hierarchyModel;

    private ComponentHierarchyDropHandler dropHandler;

    final ActionManager actionManager;

    /**
     * Row that the drag marker is drawn after; -1 means no marker, and paintComponent draws the
     * marker only for values of 0 or more.
     */
    private int myInsertAfterRow = -1;
    /**
     * Depth of the drop receiver relative to the marked row; markInsertionPoint climbs that many
     * parent levels for values below 1.
     */
    private int myRelativeDepthToInsertionRow = 0;
    @Nullable
    private Rectangle myInsertionRowBounds = null;
    @Nullable
    private Rectangle myInsertionReceiverBounds = null;

    /**
     * The constructor wires listeners and drag and drop but sets no tree model. postInit has to
     * follow before the tree shows anything or before any method that reads hierarchyModel is
     * called.
     */
    ComponentHierarchy(RootComponent target, LayoutEditor layoutEditor, EditorTools tools, ScreenLayoutDesigner designer, InheritanceManager inheritanceManager) {
        this.target = target;
        this.tools = tools;
        this.designer = designer;
        this.designer.addListener(this);
        this.inheritanceManager = inheritanceManager;

        actionManager = new ActionManager(tools);

        // The processor gets its models lazily from the designer's mapper at the moment it needs
        // them, not from a snapshot taken here.
        componentProcessor = new DesignerComponentProcessor(designer.getProject(), designer.getScreen(), new DesignerComponentProcessor.ModelCreator() {
            @Override
            public ComponentModel createModel(Component component) {
                return designer.getComponentModelMapper().getModel(component);
            }

            @Override
            public MainUi getMainUi() {
                return designer.getApp();
            }
        });

        dropHandler = new ComponentHierarchyDropHandler(this, designer);

        // Discontiguous selection lets unrelated components be picked together, which the copy,
        // delete and check helpers below accept as collections.
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        // The transfer handler is the drop handler, so both dragging out of and dropping onto the
        // tree go through it.
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(dropHandler);

        // A second drop-target listener is added on top of the transfer handler's. If the drop
        // target refuses more listeners, the failure is only logged and construction continues.
        DropTarget dropTarget = this.getDropTarget();
        if (dropTarget != null) {
            try {
                dropTarget.addDropTargetListener(new HierarchyDropTargetListener(this));
            } catch (TooManyListenersException e) {
                log.warn("Exception during initialization ComponentHierarchy", e);
            }
        }
        setCellRenderer(new HierarchyNodeRender());

        addMouseListener(new StructurePaneMouseListener(this));

        // Shift+F1 opens help for the selected component whenever focus is in this tree or inside
        // it.
        registerKeyboardAction(e -> processHelpAction(e, actionManager.getComponentHelpAction()), KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Keeps the tree in step with a selection made in the layout editor. It reselects only
        // when the component is not already the sole selection.
        layoutEditor.addListener((ComponentSelectListener) component -> {
            if (getSingleSelected() != component) {
                selectValue(component);
            }
        });
        // A delete in the layout editor also removes the component here, with the model updated,
        // and then reruns the layout analysis.
        layoutEditor.addListener((ComponentDeleteListener) component -> {
            deleteComponent(component, true);
            screenChanged();
        });
    }

    /**
     * The class supplier is evaluated when the help action asks for it. It yields the class of the
     * first selected component, or null for an empty selection. The event carries the tree's data
     * context and the input event only when the source is one.
     */
    private void processHelpAction(@NotNull EventObject e, @Nullable ComponentHelpAction action) {
        if (action == null) {
            return;
        }

        //noinspection unchecked
        action.setClassSupplier(() -> {
            Collection<Component> components = getSelectedComponents();
            return components.isEmpty() ? null : components.iterator().next().getClass();
        });

        DataContext context = DataManager.getInstance().getDataContext(this);

        InputEvent inputEvent = e.getSource() instanceof InputEvent ? (InputEvent) e.getSource() : null;
        AnActionEvent event = AnActionEvent.createFromAnAction(action, inputEvent, ActionPlaces.TOOLWINDOW_POPUP, context);
        action.actionPerformed(event);
    }

    public Screen getScreen() {
        return designer.getScreen();
    }

    public ScreenLayoutDesigner getDesigner() {
        return designer;
    }

    /**
     * True when any component carries the inherited or modified style name. An empty collection
     * gives false.
     */
    public boolean isComponentParent(Collection<Component> components) {
        return components.stream()
                .anyMatch(component -> ComponentHelper.containsStyleName(component, new String[]{"inherited"}) ||
                        ComponentHelper.containsStyleName(component, new String[]{"modified"}));
    }

    /**
     * Same style-name test for one component; deleteComponent refuses any component for which it
     * holds.
     */
    public boolean isComponentParent(Component component) {
        return ComponentHelper.containsStyleName(component, new String[]{"inherited"}) ||
                ComponentHelper.containsStyleName(component, new String[]{"modified"});
    }

    /**
     * Each call builds a fresh model and walks the whole layout again, registering the attach,
     * detach and row listeners on the way.
     */
    public void postInit() {
        hierarchyModel = buildModel();
        setModel(hierarchyModel);
    }

    /**
     * The root window becomes the root node, and updateItems fills in everything below it.
     */
    private ComponentHierarchyTreeModel buildModel() {
        RootWindow root = target.getRoot();
        ComponentTreeNode treeNode = new ComponentTreeNode(root);
        updateItems(root, treeNode);
        return new ComponentHierarchyTreeModel(treeNode);
    }

    /**
     * Recursively adds child nodes under parentNode for the children of parentComponent, choosing
     * how children are enumerated by container type. It also subscribes each visited notifier, and
     * each grid layout, for later change events.
     */
    private void updateItems(Component parentComponent, ComponentTreeNode parentNode) {
        // Children of a BlackBox are never shown or subscribed.
        if (parentComponent instanceof BlackBox) {
            return;
        }

        // A RootComponent is not itself a notifier, so its root window is subscribed in its place.
        // These subscriptions are what later route attach and detach events to this tree.
        if (parentComponent instanceof ComponentAttachDetachNotifier || parentComponent instanceof RootComponent) {
            final ComponentAttachDetachNotifier component = parentComponent instanceof RootComponent ?
                    ((RootComponent) parentComponent).getRoot() :
                    (ComponentAttachDetachNotifier) parentComponent;

            component.addComponentAttachListener(this);
            component.addComponentDetachListener(this);
        }

        // The content of a plain Panel gets its own node. Content that is an InternalPart is
        // flattened instead, so its children appear directly under the panel's node.
        if (parentComponent instanceof Panel && !(parentComponent instanceof ScrollBoxPanel)) {
            HasComponents panelContent = (HasComponents) ((Panel) parentComponent).getContent();
            if (!(panelContent instanceof InternalPart)) {
                ComponentTreeNode panelContentTreeNode = new ComponentTreeNode(panelContent);
                parentNode.add(panelContentTreeNode);

                updateItems(panelContent, panelContentTreeNode);
            } else {
                updateItems(panelContent, parentNode);
            }
        }

        // A row's children are read from the grid cells of its row index. A component that spans
        // cells is added only at its top-left cell. For example, a component covering columns 1 to
        // 2 of row 0 matches at column 1; at column 2 its column1 is 1, not 2, so it is skipped.
        if (parentComponent instanceof GridRow) {
            GridRow gridRow = (GridRow) parentComponent;
            GridLayout layout = gridRow.getParent();

            int row = layout.getGridRows().indexOf(gridRow);

            int columns = layout.getColumns();
            for (int column = 0; column < columns; column++) {
                Component component = layout.getComponent(column, row);

                Area area = layout.getComponentArea(component);
                if (area.getRow1() == row && area.getColumn1() == column
                        && component instanceof Modeled
                        && !(component instanceof LayoutPlaceHolder)) {

                    ComponentTreeNode componentTreeNode = new ComponentTreeNode(component);
                    parentNode.add(componentTreeNode);

                    if (component instanceof HasComponents && !(component instanceof BlackBox) && !(component instanceof CustomComponent)) {
                        updateItems(component, componentTreeNode);
                    }
                }
            }
        } else if (parentComponent instanceof GridLayout) {
            // One node per GridRow. Each row is named by its id or, without one, by the simple
            // class name, and its cells are filled through the GridRow branch above.
            GridLayout gridLayout = (GridLayout) parentComponent;

            for (GridRow gridRow : gridLayout.getGridRows()) {
                ComponentTreeNode rowTreeNode = new ComponentTreeNode(gridRow);
                parentNode.add(rowTreeNode);

                String componentId = getComponentId(gridRow, false);
                if (StringUtils.isNotBlank(componentId)) {
                    setComponentName(gridRow, componentId);
                } else {
                    setComponentName(gridRow, ComponentModelMapper.getComponentSimpleName(gridRow));
                }

                updateItems(gridRow, rowTreeNode);
            }

            // Subscribing to row events lets rowAdded, rowRemoved and rowOrderChanged keep the row
            // nodes in step.
            gridLayout.addRowListener(this);
        } else if (parentComponent instanceof HasComponents) {
            HasComponents hasComponents = (HasComponents) parentComponent;

            // For a scroll box panel and for the root component, the children to list are those of
            // an inner container, not of the component itself.
            if (parentComponent instanceof ScrollBoxPanel) {
                hasComponents = (HasComponents) ((ScrollBoxPanel) parentComponent).getContent();
            }
            if (parentComponent instanceof RootComponent) {
                hasComponents = (HasComponents) (Panel) ((RootComponent) parentComponent).getCompositionRoot();
            }
            Collection<Component> components;
            // A popup button shows only its popup component as a child.
            if (parentComponent instanceof PopupButton) {
                components = Lists.newArrayList(new Component[]{((PopupButton) parentComponent).getPopupComponent()});
            } else if (parentComponent instanceof Form) {
                Form form = (Form) parentComponent;
                if (form.getFormColumns().isEmpty()) {
                    components = Lists.newArrayList(form.iterator());
                } else {
                    components = Lists.newArrayList(form.getFormColumns());
                }
            } else if (parentComponent instanceof FormColumn && ((FormColumn) parentComponent).getForm() != null) {
                components = new ArrayList<>();
                FormColumn formColumn = (FormColumn) parentComponent;
                Form form = formColumn.getForm();
                int column = form.getFormColumns().indexOf(formColumn);
                for (int i = 0; i < form.getRows(); i++) {
                    Component formComponent = form.getComponent(column, i);
                    if (formComponent != null) {
                        components.add(formComponent);
                    }
                }
            } else {
                components = Lists.newArrayList(hasComponents.iterator());
            }
            // Only Modeled components other than layout placeholders get nodes. Recursion uses the
            // same rule as areChildrenAllowed: HasComponents that are neither CustomComponent nor
            // BlackBox.
            for (Component component : components) {
                if (component instanceof Modeled && !(component instanceof LayoutPlaceHolder)) {
                    ComponentTreeNode componentTreeNode = new ComponentTreeNode(component);
                    parentNode.add(componentTreeNode);

                    if (component instanceof HasComponents && !(component instanceof BlackBox) && !(component instanceof CustomComponent)) {
                        updateItems(component, componentTreeNode);
                    }
                }
            }
        }
    }

    /**
     * Returns silently for grid rows, for components styled inherited or modified, for components
     * without a model or whose inheritance state is PARENT or MODIFIED, for the root and its
     * direct children, and for the content of a Panel or LoginForm. With updateModel set, the
     * removal is also passed on to the model.
     */
    public void deleteComponent(Component component, boolean updateModel) {
        if (component instanceof GridRow || isComponentParent(component)) {
            return;
        }

        ComponentModel model = designer.getComponentModelMapper().getModel(component);
        if (model == null || model.getInheritanceState() == InheritanceState.PARENT || model.getInheritanceState() == InheritanceState.MODIFIED) {
            return;
        }

        if (component instanceof RootComponent || component.getParent() instanceof RootComponent) return;
        if (component.getParent() instanceof Panel || component.getParent() instanceof LoginForm) {
            return;
        }

        // The container comes from getComponentParent, which also resolves a FormColumn to its
        // Form. Without a container nothing is removed, but the inheritance update below still
        // runs.
        ComponentContainer componentContainer = getComponentParent(component);
        if (componentContainer != null) {
            ComponentHierarchyTreeModel treeModel = hierarchyModel;

            // The node to select afterwards is chosen before removal, while the component still
            // has siblings in the model: the next sibling, else the previous one, else the
            // container.
            Component itemIdToSel = treeModel.nextItemId(component);
            if (itemIdToSel == null) {
                itemIdToSel = treeModel.prevItemId(component);
                if (itemIdToSel == null) itemIdToSel = componentContainer;
            }

            componentProcessor.remove(component, componentContainer, updateModel);

            if (componentContainer instanceof GridLayout) {
                ((GridLayout) componentContainer).compress();
            } else if (componentContainer instanceof Form) {
                ((Form) componentContainer).compress();
            }

            // Releases the ids of the whole removed subtree, so generateId and makeUniqueId may
            // hand them out again.
            deleteComponentIdRecursively(component);

            // If the chosen sibling no longer has a node, selection falls back to the container.
            // An internal part is replaced by its owner, matching how componentAttachedToContainer
            // files children of internal parts under the owner's node.
            Component itemToSel = null;
            if (treeModel.containsByComponent(itemIdToSel)) {
                itemToSel = itemIdToSel;
            } else {
                if (componentContainer instanceof InternalPart) {
                    itemToSel = ((InternalPart) componentContainer).getOwner();
                } else {
                    itemToSel = componentContainer;
                }
            }
            if (itemToSel != null) {
                selectValue(itemToSel);
            }
        }

        // For a screen that extends another, inheritance states are recomputed against the
        // ancestor model after each delete attempt.
        if (tools.isScreenExtends()) {
            inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
        }
    }

    /**
     * Returns the parent when it is a ComponentContainer, else the form for a FormColumn, else
     * null.
     */
    @Nullable
    private ComponentContainer getComponentParent(Component component) {
        Component parent = component.getParent();
        if (parent instanceof ComponentContainer) {
            return (ComponentContainer) parent;
        }
        if (component instanceof FormColumn) {
            return ((FormColumn) component).getForm();
        }
        return null;
    }

    /**
     * Containers that implement Container are walked through their own components; other
     * HasComponents are walked through their iterator.
     */
    private void deleteComponentIdRecursively(Component component) {
        deleteComponentId(component);

        if (component instanceof Container) {
            for (Component child : ((Container) component).getOwnComponents()) {
                deleteComponentIdRecursively(child);
            }
        } else if (component instanceof HasComponents) {
            for (Iterator<Component> iterator = ((HasComponents) component).iterator(); iterator.hasNext(); ) {
                Component child = iterator.next();
                deleteComponentIdRecursively(child);
            }
        }
    }

    /**
     * Only Identifiable components hold ids. The id removed from idMap is also used to drop the
     * reverse entry.
     */
    private void deleteComponentId(Component component) {
        if (!(component instanceof Identifiable)) {
            return;
        }

        String prevValue = idMap.remove(component);
        if (prevValue != null) {
            componentMap.remove(prevValue);
        }
    }

    /**
     * Returns false as soon as any component is the root, a direct child of the root, or a grid
     * row, and the clipboard is then left unchanged. Otherwise each model is serialized in order.
     * Its XML tag goes into a parallel tag list, and the tag property is cleared through the
     * model's whole child tree before serializing.
     */
    @SuppressWarnings("unchecked")
    public boolean copyComponentsToClipboard(Collection<Component> components) {
        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        Clipboard clipboard = designer.getClipboard();

        byte[][] content = new byte[components.size()][];
        List<XmlTag> tags = new ArrayList<>();

        int i = 0;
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
                tags.add(property != null ? (XmlTag) property.getValue() : null);
                clearXmlTagComponents(model);
            }

            // Serialization runs even when no model was found for the component; the entry at that
            // index then comes from serializeModel(null).
            content[i++] = ComponentModelMapper.serializeModel(model);
        }

        clipboard.setContent(content, ComponentModel.class);
        clipboard.setComponentTags(tags);

        return true;
    }

    /**
     * Recursively sets the XML tag property to null on the model and all its descendants.
     */
    private void clearXmlTagComponents(ComponentModel model) {
        model.setProperty(GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY, null);

        for (ComponentModel child : model.getChildComponents()) {
            clearXmlTagComponents(child);
        }
    }

    /**
     * Reruns the visual designer's layout analysis after the structure changed.
     */
    public void screenChanged() {
        designer.getVisualDesigner().analyzeLayout();
    }

    /**
     * Paste is possible only when the clipboard holds serialized component models, the same
     * condition pasteComponentsFromClipboard checks.
     */
    public boolean isPasteAllowed() {
        Clipboard clipboard = designer.getClipboard();
        return !clipboard.isEmpty() && clipboard.getType() == ComponentModel.class;
    }

    /**
     * Each stored model is turned into a new editable component in target's root window and
     * inserted into target. Null entries are skipped, but i still advances, so content and tag
     * list stay aligned by index.
     */
    public void pasteComponentsFromClipboard(Component target) {
        Clipboard clipboard = designer.getClipboard();
        if (!clipboard.isEmpty() && clipboard.getType() == ComponentModel.class) {
            final List<Component> added = new ArrayList<>();
            byte[][] content = clipboard.getContent();

            List<XmlTag> xmlTags = clipboard.getComponentTags();

            int i = 0;
            for (byte[] bytes : content) {
                if (bytes != null) {
                    ComponentModel model = ComponentModelMapper.unserializeModel(bytes);

                    Component component = designer.getComponentModelMapper().createEditableComponent(model, model.getComponentClass(), RootWindow.getInstance(target));

                    // A fresh random internal id keeps the copy from sharing its internal id with
                    // the original.
                    if (component instanceof Identifiable) {
                        ((Identifiable) component).setInternalId(UUID.randomUUID());
                    }

                    XmlTag xmlTag = xmlTags.get(i);
                    if (xmlTag != null && component instanceof XmlTagOwner) {
                        // The tag copy runs inside a read action because it reads PSI. If copying
                        // throws, the component is left with no tag.
                        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
                        ApplicationManager.getApplication().runReadAction(() -> {
                            try {
                                ((XmlTagOwner) component).setTag((XmlTag) xmlTag.copy());
                            } catch (Exception ex) {
                                ((XmlTagOwner) component).setTag(null);
                            }
                        });
                        // Marks the component so its copied tag is kept rather than treated as a
                        // previous tag to delete.
                        if (component instanceof AbstractComponent) {
                            FormHelper.putUserData((AbstractComponent) component, "isDeletePrevTag", false);
                        }
                    }

                    addComponent(component, -1, target, model);

                    added.add(component);
                }
                i++;
            }

            screenChanged();

            // The pasted components are copied back, so the clipboard now holds them rather than
            // the original selection.
            copyComponentsToClipboard(added);
        }
    }

    /**
     * Inserts component into or next to target. It first redirects target and checks placement
     * rules, showing a notification and returning when a rule fails. Components are then placed
     * through the drop handler, directly into a container, or beside target in its parent. On
     * success the new component is selected.
     */
    public void addComponent(@NotNull Component component, int index, Component target, @Nullable ComponentModel model) {
        // Internal grid and horizontal layouts are not drop targets themselves, so their parent
        // receives the component. Without a parent the add is aborted.
        if (target instanceof InternalGridLayout || target instanceof InternalHorizontalLayout) {
            Component parent = target.getParent();
            if (parent == null) {
                CubaNotificationsManager.showNotification("Layout error", "InternalGridLayout has not parent component");
                return;
            } else {
                target = parent;
            }
        }
        // Adding to the root window goes into its layout when it has one.
        if (target instanceof RootWindow) {
            Component layout = ((RootWindow) target).getLayout();
            if (layout != null) {
                target = layout;
            }
        }

        // Placement rules, in order: the target must allow inserts, the main-window layout must
        // not already hold an element of that kind, a Tab goes only into a TabSheet, and GUI
        // components never go into non-GUI components.
        if (!UiHelper.allowInsert(target)) {
            CubaNotificationsManager.showNotification("Element can not be overridden");
            return;
        }
        if (!UiHelper.allowInsertToMainWindowLayout(target, component)) {
            Class<? extends Component> aClass = component.getClass();
            String simpleName = aClass.getSimpleName();
            CubaNotificationsManager.showNotification(String.format("Element with the same name(%s) already exists in layout", simpleName));
            return;
        }
        if (component instanceof Tab && !(target instanceof TabSheet)) {
            CubaNotificationsManager.showNotification("Layout error", "Cannot add component here");
            return;
        }

        if (target instanceof NoGuiComponent && component instanceof GuiComponent) {
            CubaNotificationsManager.showNotification("Layout error", "Cannot add component here");
            return;
        }

        // GUI components and the four non-GUI kinds listed here take the layout path below. Every
        // other NoGuiComponent is offered to the drop handler in the else branch.
        if (!(component instanceof NoGuiComponent)
                || component instanceof Data
                || component instanceof DsContext
                || component instanceof Actions
                || component instanceof Timers) {
            // The model's id is applied with duplicates allowed, so a taken id is replaced by a
            // generated one instead of throwing.
            if (model != null) {
                String id = model.getId();
                if (component instanceof Identifiable && StringUtils.isNotBlank(id)) {
                    setComponentId(component, id, true);
                }
            }

            // The container is resolved first; for a grid layout, the first row holding a
            // placeholder cell is used, else the grid itself.
            ComponentContainer processComponent = getOutsideProcessLayout(target, component);
            ComponentContainer processLayout = processComponent instanceof GridLayout ?
                    getFreeGridRowOrGridLayout((GridLayout) processComponent) : processComponent;

            // Cell-based containers, and any FormColumn, go through the drop handler at the middle
            // location. A false result ends the add before selection or the inheritance update.
            if (processLayout instanceof GridRow || processLayout instanceof Form || processLayout instanceof FormColumn
                    || processLayout instanceof GridLayout || component instanceof FormColumn) {
                boolean result = dropHandler.addNewComponent(component, processLayout, null, null, VerticalDropLocation.MIDDLE);
                if (!result) return;
            } else if (target instanceof HasComponents &&
                    !(target instanceof SelectiveContainer && !((SelectiveContainer) target).canContain(component))
                    ) {
                // The target is a container that accepts the component, so it is inserted at the
                // given index through the overload below. An UnsupportedOperationException becomes
                // a notification.
                HasComponents container = (HasComponents) target;
                try {
                    addComponent(component, index, container);
                } catch (UnsupportedOperationException ex) {
                    handleExceptionOnAddition(ex);
                    return;
                }
            } else {
                // The target is a leaf or refuses the component, so the component goes next to the
                // target in the target's parent. Inside a form, the parent is narrowed to the form
                // column of the target's first column.
                Object targetParent = target.getParent();
                if (targetParent instanceof Form) {
                    int column = ((Form) targetParent).getComponentArea(target).getColumn1();
                    FormColumn targetFormColumn = ((Form) targetParent).getFormColumns().get(column);
                    if (targetFormColumn != null) {
                        targetParent = targetFormColumn;
                    }
                }

                // The search starts at the cell right of the target's bottom-right corner and
                // wraps to column 0 of the next row at the end of a row. It then moves forward
                // until it finds an empty or placeholder cell, stopping once the row passes the
                // last row. For example, with 3 columns and the target in columns 0 to 1 of row 2,
                // the search starts at (2,2); if that cell is taken it wraps to (0,3), and with 3
                // rows the loop stops there.
                if (targetParent instanceof GridLayout) {
                    GridLayout gridLayout = (GridLayout) targetParent;

                    Area area = gridLayout.getComponentArea(target);
                    int column = area.getColumn2() + 1;
                    int row = area.getRow2();

                    if (column == gridLayout.getColumns()) {
                        column = 0;
                        row++;
                    }

                    while (gridLayout.getComponent(column, row) != null && !(gridLayout.getComponent(column, row) instanceof LayoutPlaceHolder)) {
                        column++;
                        if (column == gridLayout.getColumns()) {
                            column = 0;
                            row++;
                        }
                        if (row >= gridLayout.getRows()) {
                            break;
                        }
                    }
                    // If the found cell overlaps another component or lies outside the grid, the
                    // add is retried with column and row -1.
                    try {
                        componentProcessor.add(component, gridLayout, column, row);
                    } catch (OverlapsException | OutOfBoundsException ex) {
                        componentProcessor.add(component, gridLayout, -1, -1);
                    }

                    // The model stores alignment as an integer bitmask string; a non-numeric value
                    // makes parseInt throw NumberFormatException.
                    if (model != null) {
                        String alignment = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                        if (alignment != null) {
                            int alignmentBitMask = Integer.parseInt(alignment);
                            gridLayout.setComponentAlignment(component, new Alignment(alignmentBitMask));
                        }
                    }
                } else if (targetParent instanceof AbstractOrderedLayout) {
                    // In an ordered layout, the component goes directly after the target. The
                    // index argument is overwritten by the target's position, so a target at
                    // position 2 puts the component at 3.
                    AbstractOrderedLayout componentContainer = (AbstractOrderedLayout) targetParent;

                    index = componentContainer.getComponentIndex(target);
                    try {
                        componentProcessor.add(component, componentContainer, index + 1);
                    } catch (UnsupportedOperationException ex) {
                        handleExceptionOnAddition(ex);
                        return;
                    }

                    if (model != null) {
                        String alignment = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                        if (alignment != null) {
                            int alignmentBitMask = Integer.parseInt(alignment);
                            componentContainer.setComponentAlignment(component, new Alignment(alignmentBitMask));
                        }
                    }
                } else {
                    // Any other parent is treated as HasComponents. The overload returns without
                    // adding when the parent is neither a scroll box panel nor a
                    // ComponentContainer.
                    try {
                        addComponent(component, index, (HasComponents) targetParent);
                    } catch (UnsupportedOperationException ex) {
                        handleExceptionOnAddition(ex);
                        return;
                    }
                }
            }

            // Selection is deferred through invokeLater, so it applies after the tree has
            // processed the attach event from the add.
            selectValue(component);

            if (tools.isScreenExtends()) {
                inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
            }
        } else {
            // The non-GUI component goes to the target if it is a container, else to the target's
            // parent. processNoGuiComponent gets the first chance, and only NO_PROCESSED falls
            // through to addNewComponent. With no container found, nothing is added but selection
            // is still requested.
            ComponentContainer container = null;
            if (target instanceof ComponentContainer) {
                container = (ComponentContainer) target;
            } else if (target.getParent() instanceof ComponentContainer) {
                container = (ComponentContainer) target.getParent();
            }
            if (container != null && dropHandler.processNoGuiComponent(container, component) == ProcessNoGuiComponent.NO_PROCESSED) {
                dropHandler.addNewComponent(component, container, null, null, VerticalDropLocation.MIDDLE);
            }
            selectValue(component);
        }
    }

    /**
     * Returns the target when it is a container that is not selective or can contain the
     * component. Otherwise it returns the target's container parent, narrowed for a grid to the
     * GridRow of the target's top row. Returns null when neither applies.
     */
    @Nullable
    private ComponentContainer getOutsideProcessLayout(Component target, Component component) {
        ComponentContainer componentContainerParent = null;
        if (target instanceof ComponentContainer &&
                (!(target instanceof SelectiveContainer) || ((SelectiveContainer) target).canContain(component))) {
            componentContainerParent = ((ComponentContainer) target);
        } else if (target.getParent() instanceof ComponentContainer) {
            componentContainerParent = (ComponentContainer) target.getParent();

            if (componentContainerParent instanceof GridLayout) {
                Area area = ((GridLayout) componentContainerParent).getComponentArea(target);

                if (area != null && area.getRow1() >= 0) {
                    componentContainerParent = ((GridLayout) componentContainerParent).getGridRows().get(area.getRow1());
                }
            }
        }

        return componentContainerParent;
    }

    /**
     * Scans the cells row by row and returns the GridRow of the first row holding a placeholder.
     * For example, a placeholder at column 2 of row 1, with no earlier one, returns row 1. A grid
     * with no placeholder returns the grid itself.
     */
    @NotNull
    private ComponentContainer getFreeGridRowOrGridLayout(@NotNull GridLayout gridLayout) {
        for (int i = 0; i < gridLayout.getRows(); i++) {
            for (int j = 0; j < gridLayout.getColumns(); j++) {
                Component component = gridLayout.getComponent(j, i);
                if (component instanceof LayoutPlaceHolder) {
                    return (ComponentContainer) gridLayout.getGridRows().get(i);
                }
            }
        }
        return gridLayout;
    }

    /**
     * A non-blank exception message is appended to the notification text, for example "Cannot add
     * component here. " followed by that message.
     */
    private void handleExceptionOnAddition(UnsupportedOperationException ex) {
        String message = "Cannot add component here";
        if (StringUtils.isNotBlank(ex.getMessage())) {
            message += ". " + ex.getMessage();
        }
        CubaNotificationsManager.showNotification("Layout error", message);
    }

    /**
     * A scroll box panel receives the component in its internal layout. The component is appended
     * when index is negative, when index is not below the container's count, or when target is not
     * an ordered layout; otherwise it is inserted at index. For example, with 3 children an index
     * of 3 appends and an index of 1 inserts at position 1.
     */
    public void addComponent(Component component, int index, HasComponents target) {
        ComponentContainer container;
        if (target instanceof ScrollBoxPanel) {
            container = ((ScrollBoxPanel) target).getInternalLayout();
        } else if (target instanceof ComponentContainer) {
            container = ((ComponentContainer) target);
        } else {
            return;
        }
        if (index < 0 || index >= container.getComponentCount() || !(target instanceof AbstractOrderedLayout)) {
            componentProcessor.add(component, container);
        } else {
            componentProcessor.add(component, ((ComponentContainer) target), index);
        }
    }

    public Project getProject() {
        return designer.getProject();
    }

    /**
     * The hierarchy of the screen designer editor selected in the project's editors, or null when
     * none is selected or its designer has no tools yet.
     */
    @Nullable
    public static ComponentHierarchy getInstance(@NotNull Project project) {
        ScreenDesignerEditor editor = ScreenTextEditorWithPreview.designerOf(FileEditorManager.getInstance(project).getSelectedEditor());
        if (editor == null) {
            return null;
        }
        EditorTools tools = editor.getComponent().getEditorTools();
        return tools == null ? null : tools.getComponentHierarchy();
    }

    /**
     * The node of the component that owns the tag, else of the innermost component whose tag holds
     * it; null when the tag is outside the root window's tag.
     */
    @Nullable
    public ComponentTreeNode findNodeByTag(@NotNull XmlTag tag) {
        ComponentTreeNode root = hierarchyModel == null ? null : hierarchyModel.getRoot();
        return root == null ? null : findNodeByTag(tag, root);
    }

    @Nullable
    private ComponentTreeNode findNodeByTag(XmlTag tag, ComponentTreeNode node) {
        Component nodeComponent = node.getComponent();
        if (!(nodeComponent instanceof XmlTagOwner)) {
            return null;
        }
        XmlTag nodeTag = ((XmlTagOwner) nodeComponent).getTag();

        if (PsiManager.getInstance(getProject()).areElementsEquivalent(nodeTag, tag)) {
            return node;
        }

        if (!PsiTreeUtil.isAncestor(nodeTag, tag, false)) {
            return null;
        }

        for (ComponentTreeNode child : node.getChildren()) {
            ComponentTreeNode result = findNodeByTag(tag, child);
            if (result != null) {
                return result;
            }
        }

        return node;
    }

    /**
     * Runs later on the event thread. The first given component that has a node replaces the
     * selection and is scrolled into view, and the rest are ignored. A null or empty argument
     * clears the selection. The null check on the model happens at call time, not when the
     * deferred task runs.
     */
    public void selectValue(@Nullable Component... components) {
        if (hierarchyModel == null) {
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            if (components != null && components.length != 0) {
                for (Component component : components) {
                    ComponentTreeNode node = hierarchyModel.findNodeByComponent(component);
                    if (node != null) {
                        TreePath path = new TreePath(node.getPath());
                        setSelectionPath(path);
                        scrollPathToVisible(path);
                        return;
                    }
                }
                expandNewItem(components);
            } else {
                clearSelection();
            }
        });
    }

    /**
     * For a Set, the first element is used; otherwise the object itself. Its node is expanded only
     * when it is a Component that has a node in the tree.
     */
    private void expandNewItem(Object itemIds) {
        Object expandId = itemIds;
        if (itemIds instanceof Set) {
            expandId = ((Set) itemIds).iterator().hasNext() ? ((Set) itemIds).iterator().next() : null;
        }
        if (expandId instanceof Component) {
            ComponentTreeNode node = ((ComponentHierarchyTreeModel) treeModel).findNodeByComponent((Component) expandId);
            if (node != null) {
                TreePath path = new TreePath(node.getPath());
                expandPath(path);
            }
        }
    }

    @Nullable
    public ComponentTreeNode findNodeByComponent(Component component) {
        return ((ComponentHierarchyTreeModel) treeModel).findNodeByComponent(component);
    }

    /**
     * Root, layout, fragment root and window components get fixed ids that are never stored. A
     * placeholder is resolved to the component it wraps. With generate set, a missing id is
     * generated and stored, and the generated id is always unused, so setComponentId does not
     * throw.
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
     * The id is returned unchanged when it is null, already this component's id, or unused.
     * Otherwise a numbered suffix is added, so if "button" is taken the result is "button_1", or
     * "button_2" when "button_1" is taken too.
     */
    public String makeUniqueId(Component component, String id) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        if (!ObjectUtils.equals(id, idMap.get(component)) && id != null) {
            if (idMap.containsValue(id)) {
                id = generateId(id);
            }
        }
        return id;
    }

    /**
     * A name used by another component throws IllegalArgumentException unless duplicates are
     * allowed; in that case an id derived from the component's class replaces it, not a suffixed
     * form of the name. A null name removes the component's entry from both maps. The final value,
     * possibly null, is also set on an Identifiable component.
     */
    public void setComponentId(Component component, String name, boolean allowDuplicateNames) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }

        String prevValue = idMap.get(component);
        if (ObjectUtils.equals(name, prevValue)) {
            return;
        }

        // allow null name
        if (name != null && idMap.containsValue(name)) {
            if (!allowDuplicateNames) throw new IllegalArgumentException("Name taken");
            name = generateId(component);
        }

        if (name != null) {
            componentMap.remove(prevValue);
            idMap.remove(component);
            componentMap.put(name, component);
            idMap.put(component, name);
        } else {
            componentMap.remove(prevValue);
            idMap.remove(component);
        }

        if (component instanceof Identifiable) {
            ((Identifiable) component).setComponentId(name);
        }
    }

    /**
     * Returns an empty string when the tree has no hierarchy model yet, as before postInit, or
     * when the component has no node.
     */
    private String getItemCaption(Component itemId) {
        ComponentTreeNode node = null;
        if (treeModel instanceof ComponentHierarchyTreeModel) {
            node = findNodeByComponent(itemId);
        }

        return node == null ? "" : node.getCaption();
    }

    /**
     * The name must not be null. It is stored only on an AbstractComponent and only when it
     * differs from the node's current caption; other components are ignored.
     */
    public void setComponentName(Component component, String name) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }

        String prevValue = getItemCaption(component);
        if (name.equals(prevValue)) {
            return;
        }
        if (component instanceof AbstractComponent) {
            FormHelper.putUserData((AbstractComponent) component, COMPONENT_NAME_KEY, name);
        }
    }

    /**
     * Probes base_1, base_2 and so on against all stored ids and returns the first free one.
     */
    private String generateId(String base) {
        int n = 1;
        String id = base + "_" + n;
        n++;
        while (idMap.containsValue(id)) {
            id = base + "_" + n;
            n++;
        }

        return id;
    }

    /**
     * The base is the lower-cased DisplayName annotation value, the IFrame name for IFrame, or the
     * simple class name when the annotation is absent. For example, a display name "Button" with
     * button_1 and button_2 taken gives button_3.
     */
    private String generateId(Component component) {
        Class<?> componentCls = component.getClass();
        DisplayName antn = componentCls.getAnnotation(DisplayName.class);

        String displayName;
        if (antn == null) {
            displayName = componentCls.getSimpleName();
        } else if (componentCls == IFrame.class) {
            displayName = UiHelper.getIFrameName(false);
        } else {
            displayName = antn.value();
        }
        String base = displayName.toLowerCase();
        int n = 1;
        String id = base + "_" + n;
        n++;
        while (idMap.containsValue(id)) {
            id = base + "_" + n;
            n++;
        }

        return id;
    }

    /**
     * Inserts a node for a component newly attached anywhere in the watched layout. It finds the
     * parent node and the child index the node would have in updateItems, then builds the subtree
     * and expands ancestors.
     */
    public void componentAttachedToContainer(ComponentAttachEvent event) {
        final HasComponents container = event.getContainer();

        // Attaches to a plain Panel are ignored; only a ScrollBox panel passes.
        if (container instanceof Panel && !(container instanceof ScrollBox)) {
            return;
        }

        final Component component = event.getAttachedComponent();
        // Ignored attaches: layout placeholders, internal parts not suited to this container, and
        // empty-container placeholders whose wrapped component already has a node.
        if (component instanceof LayoutPlaceHolder
                || (component instanceof InternalPart && !((InternalPart) component).isSuitableFor(container))
                || (component instanceof EmptyContainerPlaceHolder &&
                findNodeByComponent(((EmptyContainerPlaceHolder) component).getInstance()) != null)
                ) {
            return;
        }

        // Components whose data is IGNORE_CHANGE are attached without touching the tree.
        if (component instanceof AbstractComponent) {
            Object internalCmpntData = ((AbstractComponent) component).getData();
            if (internalCmpntData == LayoutDesigner.IGNORE_CHANGE) return;
        }

        Component owner = null;
        if (container instanceof InternalPart) {
            owner = ((InternalPart) container).getOwner();
        }

        if (StringUtils.isNotBlank(getComponentId(component, false))) {
            setComponentName(component, getComponentId(component, false));
        } else {
            setComponentName(component, ComponentModelMapper.getComponentSimpleName(component));
        }

        Component intermediateParent;

        // In a grid, the parent node is the row of the component's top cell; the event is dropped
        // when that row is not yet listed. In a form with columns, a non-column component goes
        // under its first column. Other children of an internal part go under the part's owner.
        if (container instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) container;
            int row1 = gridLayout.getComponentArea(component).getRow1();

            if (row1 >= gridLayout.getGridRows().size()) return;

            intermediateParent = gridLayout.getGridRows().get(row1);
        } else if (container instanceof Form) {
            Form form = (Form) container;
            if (!(component instanceof FormColumn) && !form.getFormColumns().isEmpty()) {
                int column1 = form.getComponentArea(component).getColumn1();

                intermediateParent = form.getFormColumns().get(column1);
            } else {
                intermediateParent = form;
            }
        } else {
            intermediateParent = owner != null ? owner : container;
        }

        ComponentTreeNode parentNode = findNodeByComponent(intermediateParent);
        if (parentNode == null) return;

        // The index is the component's position among the siblings the tree shows: the cells
        // starting in the same grid row, the form's columns, the scroll box's inner layout, or the
        // container's children. A component not found gets the list size.
        int index = 0;
        Collection<Component> containerComponents;

        if (container instanceof ScrollBoxPanel) {
            containerComponents = Lists.newArrayList(((ScrollBoxPanel) container).getInternalLayout());
        } else if (container instanceof Form && component instanceof FormColumn) {
            containerComponents = Lists.newArrayList(((Form) container).getFormColumns());
        } else if (container instanceof GridLayout) {
            containerComponents = new ArrayList<>();
            Area row = ((GridLayout) container).getComponentArea(component);

            if (row != null) {
                Iterator currentIterator = Lists.newArrayList(container).iterator();
                while (currentIterator.hasNext()) {
                    Component next = (Component) currentIterator.next();
                    Area area = ((GridLayout) container).getComponentArea(next);

                    if (area != null && area.getRow1() == row.getRow1()) {
                        containerComponents.add(next);
                    }
                }
            }
        } else {
            containerComponents = Lists.newArrayList(container);
        }
        Iterator iterator = containerComponents.iterator();

        while (iterator.hasNext() && (Component) iterator.next() != component) {
            ++index;
        }

        // An index past the child count becomes the last existing position, or 0 for an empty
        // parent; an index equal to the count appends. For example, a parent with 2 children and a
        // computed index of 5 gets index 1.
        int childCount = parentNode.getChildCount();
        if (index > childCount) {
            index = childCount > 0 ? childCount - 1 : 0;
        } else if (index < 0) {
            index = 0;
        }

        ComponentTreeNode childNode = new ComponentTreeNode(component);
        hierarchyModel.insertNodeInto(childNode, parentNode, index);

        // preUpdateItems links a FormColumn to its form first, because the FormColumn branch of
        // updateItems runs only when getForm is not null.
        if (component instanceof HasComponents && !(component instanceof CustomComponent) && !(component instanceof BlackBox)) {
            preUpdateItems(container, component);
            updateItems(component, childNode);
        }

        expandItemsUp(owner != null ? owner : container);
    }

    private void preUpdateItems(HasComponents container, Component component) {
        if (container instanceof Form && component instanceof FormColumn) {
            ((FormColumn) component).setForm(((Form) container));
        }
    }

    /**
     * Walks up the parent chain, expanding each ancestor that has a node, and stops at a
     * RootComponent or a null parent.
     */
    public void expandItemsUp(Component target) {
        Component currentParent = target;
        while (!(currentParent instanceof RootComponent) && currentParent != null) {
            ComponentTreeNode currentParentNode = findNodeByComponent(currentParent);
            if (currentParentNode != null) {
                TreePath path = new TreePath(currentParentNode.getPath());
                expandPath(path);
            }

            currentParent = currentParent.getParent();
        }
    }

    /**
     * Components whose data is IGNORE_CHANGE are detached without touching the tree. A node with
     * no parent, such as the root, is never removed. Containers also drop this listener from their
     * whole subtree.
     */
    public void componentDetachedFromContainer(ComponentDetachEvent event) {
        Component component = event.getDetachedComponent();
        if (component instanceof AbstractComponent) {
            Object internalCmpntData = ((AbstractComponent) component).getData();
            if (internalCmpntData == LayoutDesigner.IGNORE_CHANGE) return;
        }
        ComponentTreeNode node = findNodeByComponent(component);
        if (node != null && node.getParent() != null) {
            hierarchyModel.removeNodeFromParent(node);

            if (component instanceof HasComponents) {
                removeAttachDetachListeners(component);
            }
        }
    }

    /**
     * Mirrors the subscriptions made in updateItems: it unsubscribes the container, or the root
     * window for a RootComponent, and recurses through its children.
     */
    private void removeAttachDetachListeners(Component target) {
        if (target instanceof ComponentContainer || target instanceof RootComponent) {
            final ComponentContainer component =
                    (target instanceof RootComponent) ? ((RootComponent) target).getRoot() : ((ComponentContainer) target);

            component.removeComponentAttachListener(this);
            component.removeComponentDetachListener(this);

            for (Iterator<Component> iterator = component.iterator(); iterator.hasNext(); ) {
                Component innerComponent = iterator.next();
                removeAttachDetachListeners(innerComponent);
            }
        }
    }

    /**
     * Returns null for an id that is not stored.
     */
    public Component getComponent(String id) {
        return componentMap.get(id);
    }

    /**
     * Each time the designer becomes visible, the root window is selected.
     */
    @Override
    public void visibilityChanged(boolean b) {
        if (b) {
            selectValue(target.getRoot());
        }
    }

    /**
     * The row node is named by simple class name and appended as the grid node's last child;
     * rowOrderChanged moves row nodes to their grid positions.
     */
    public void rowAdded(GridLayout target, GridRow row, int newIndex) {
        ComponentTreeNode treeNode = new ComponentTreeNode(row);
        String componentName = ComponentModelMapper.getComponentSimpleName(row);
        setComponentName(row, componentName);

        ComponentTreeNode parentItem = findNodeByComponent(target);
        if (parentItem != null) {
            int childCount = parentItem.getChildCount();
            hierarchyModel.insertNodeInto(treeNode, parentItem, childCount);
        }
    }

    public void rowRemoved(GridLayout target, GridRow row) {
        ComponentTreeNode node = findNodeByComponent(row);
        if (node != null) {
            hierarchyModel.removeNodeFromParent(node);
        }
    }

    public RootWindow getRootWindow() {
        return target.getRoot();
    }

    @Nullable
    public Layout getScreenLayout() {
        return target.getLayout();
    }

    /**
     * For every cell whose component is real and starts at that cell, a node is appended to the
     * node of that row, using the same spanning rule as updateItems. The node is added directly to
     * the row node.
     */
    public void childrenOrderUpdated(GridLayout gridLayout) {
        int rows = gridLayout.getRows();
        int cols = gridLayout.getColumns();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                Component childComponent = gridLayout.getComponent(j, i);

                if (childComponent == null || childComponent instanceof LayoutPlaceHolder) continue;

                Area parentComponents = gridLayout.getComponentArea(childComponent);
                if (parentComponents.getRow1() != i || parentComponents.getColumn1() != j)
                    continue;

                GridRow row = gridLayout.getGridRows().get(i);
                ComponentTreeNode childNode = findNodeByComponent(row);
                if (childNode != null) {
                    ComponentTreeNode componentNode = new ComponentTreeNode(childComponent);
                    childNode.add(componentNode);
                }
            }
        }
    }

    /**
     * Moves each row node to the index of its row in the grid. For example, grid rows [B, A] with
     * nodes [A, B]: at i=0, B sits at 1 and moves to 0; at i=1, A is already at 1.
     */
    public void rowOrderChanged(GridLayout gridLayout) {
        for (int i = 0; i < gridLayout.getGridRows().size(); i++) {
            GridRow gridRow = gridLayout.getGridRows().get(i);
            ComponentTreeNode childNode = hierarchyModel.findNodeByComponent(gridRow);
            if (childNode != null) {
                TreeNode parentNode = childNode.getParent();
                if (parentNode != null) {
                    if (hierarchyModel.getIndexOfChild(parentNode, childNode) != i) {
                        hierarchyModel.removeNodeFromParent(childNode);
                        hierarchyModel.insertNodeInto(childNode, (MutableTreeNode) parentNode, i);
                    }
                }
            }
        }
    }

    public InheritanceManager getInheritanceManager() {
        return inheritanceManager;
    }

    public EditorTools getTools() {
        return tools;
    }

    /**
     * Returns null for an empty selection and for more than one selected node.
     */
    @Nullable
    public Component getSingleSelected() {
        ComponentTreeNode[] nodes = getSelectedNodes(ComponentTreeNode.class, null);
        return nodes.length == 1 ? nodes[0].getComponent() : null;
    }

    public Collection<Component> getSelectedComponents() {
        return StreamEx.of(getSelectedNodes(ComponentTreeNode.class, null))
                .map(ComponentTreeNode::getComponent)
                .collect(Collectors.toList());
    }

    public void setTarget(RootComponent target) {
        this.target = target;
    }

    /**
     * Clears only the id maps; the tree nodes and listener subscriptions stay in place.
     */
    public void refresh() {
        idMap.clear();
        componentMap.clear();
    }

    public DesignerComponentProcessor getComponentProcessor() {
        return componentProcessor;
    }

    /**
     * Needs postInit to have run, because it reads hierarchyModel.
     */
    public boolean areChildrenAllowedAndContains(Component component) {
        return areChildrenAllowed(component) && hierarchyModel.containsByComponent(component);
    }

    /**
     * Same rule updateItems and componentAttachedToContainer use to decide whether to build a
     * subtree.
     */
    public static boolean areChildrenAllowed(Component component) {
        return component instanceof HasComponents &&
                !(component instanceof CustomComponent) &&
                !(component instanceof BlackBox);
    }

    public void expandItemsRecursively() {
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    /**
     * A new handler is created for each request of delete, cut, copy or paste; every other key
     * gets null.
     */
    @Override
    @Nullable
    public Object getData(@NotNull String s) {
        return (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(s)
                || PlatformDataKeys.CUT_PROVIDER.is(s)
                || PlatformDataKeys.COPY_PROVIDER.is(s)
                || PlatformDataKeys.PASTE_PROVIDER.is(s)) ? new ComponentHierarchyActionHandler(this) : null;
    }

    /**
     * True only when every component is neither the root nor its direct child, not panel content,
     * not a grid row, and not an InitialLayout. An empty collection gives true.
     */
    public boolean checkComponent(Collection<Component> components) {
        return components.stream().allMatch(component ->
                !(component instanceof RootComponent)
                        && !(component.getParent() instanceof RootComponent)
                        && !(component.getParent() instanceof Panel)
                        && !(component instanceof GridRow)
                        && !(component instanceof InitialLayout));
    }

    public boolean isTab(Collection<Component> components) {
        return components.stream().anyMatch(component -> component instanceof Tab);
    }

    /**
     * True when any component is a ButtonsPanel placed directly inside a Table or a designer Tree.
     */
    public boolean isInnerButtonsPanel(Collection<Component> components) {
        return components.stream().anyMatch(component -> component instanceof ButtonsPanel
                && (component.getParent() instanceof Table
                || component.getParent() instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tree));
    }

    /**
     * Needs a non-empty collection, since the first element's parent is the reference. Parents are
     * compared by identity.
     */
    public boolean hasAnotherParent(Collection<Component> allObjects) {
        HasComponents parent = allObjects.iterator().next().getParent();

        return allObjects.stream().anyMatch(component -> component.getParent() != parent);
    }

    /**
     * Makes the model fire a change for the component's node so the row is redrawn; components
     * without a node are ignored.
     */
    public void componentChanged(Component component) {
        ComponentTreeNode treeNode = hierarchyModel.findNodeByComponent(component);
        if (treeNode != null) {
            hierarchyModel.nodeChanged(treeNode);
        }
    }


    public ComponentHierarchyDropHandler getDropHandler() {
        return dropHandler;
    }

    /**
     * Repeating the current marker is a no-op, which avoids repaints during a drag, and a negative
     * row clears it. The receiver starts as the marked row and, for a depth below 1, climbs 1
     * minus depth parent levels. For example, depth 0 moves one level up and depth -1 moves two
     * levels up. If the climb runs out of parents, the row bounds are kept.
     */
    public void markInsertionPoint(int myInsertAfterRow, int myRelativeDepthToInsertionRow) {
        if (myInsertAfterRow == this.myInsertAfterRow && myRelativeDepthToInsertionRow == this.myRelativeDepthToInsertionRow) {
            return;
        }

        if (myInsertAfterRow < 0) {
            clearInsertionPoint();
            return;
        }

        this.myInsertAfterRow = myInsertAfterRow;
        this.myRelativeDepthToInsertionRow = myRelativeDepthToInsertionRow;
        this.myInsertionRowBounds = getRowBounds(this.myInsertAfterRow);
        this.myInsertionReceiverBounds = this.myInsertionRowBounds;
        if (this.myRelativeDepthToInsertionRow < 1) {
            TreePath rowPath = getPathForRow(this.myInsertAfterRow);

            int i;
            for (i = this.myRelativeDepthToInsertionRow; i < 1 && rowPath != null; ++i) {
                rowPath = rowPath.getParentPath();
            }

            if (rowPath != null) {
                this.myInsertionReceiverBounds = getPathBounds(rowPath);
            }
        }

        this.repaint();
    }

    /**
     * The marker is drawn on top of the normally painted rows.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (this.myInsertAfterRow >= 0) {
            paintInsertionPoint((Graphics2D) g);
        }

    }

    public void clearInsertionPoint() {
        this.myInsertionRowBounds = this.myInsertionReceiverBounds = null;
        this.myInsertAfterRow = -1;
        this.myRelativeDepthToInsertionRow = 0;
        this.repaint();
    }

    /**
     * Only the receiver's vertical span is used, drawn across the full width of the tree. Colour
     * and rendering hints are restored in finally, so later painting on the same Graphics is not
     * affected.
     */
    private void paintInsertionPoint(@NotNull Graphics2D g2D) {
        if (this.myInsertionReceiverBounds != null && this.myInsertionRowBounds != null) {
            RenderingHints hints = g2D.getRenderingHints();
            Color color = g2D.getColor();
            try {
                g2D.setColor(LINE_COLOR);
                g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                paintInsertionRectangle(g2D, 0 + getX(), this.myInsertionReceiverBounds.y, 0 + getWidth(), this.myInsertionReceiverBounds.height);
            } finally {
                g2D.setRenderingHints(hints);
                g2D.setColor(color);
            }

        }
    }

    /**
     * Insets are scaled for HiDPI. At scale 1, a receiver at y 40 with height 20 gives a rectangle
     * at y 41 with height 16, 3 pixels narrower than the given width.
     */
    private static void paintInsertionRectangle(@NotNull Graphics2D g, int x, int y, int width, int height) {
        g.drawRect(x + JBUI.scale(1), y + JBUI.scale(1), width - JBUI.scale(3), height - JBUI.scale(4));
    }

}
