/*
 * Keeps an IntelliJ Swing tree in step with the Vaadin component tree of the screen being edited,
 * and sends edits made in the tree back to that screen. activate binds a designer and creates the
 * component processor. postInit then builds the node model from the root window and registers this
 * object as attach/detach and grid-row listener on the containers it visits. Container events
 * later insert or remove nodes through invokeLater. Add, delete, copy and paste requests go
 * through the DesignerComponentProcessor and the drop handler, then reselect a node and refresh
 * inheritance state. Two maps written by setComponentId index component ids in both directions.
 * deactivate clears them, stores the current selection per descriptor path and drops the model.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.collect.Lists;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.action.ActionManager;
import com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.intellij.ui.sd.designer.dd.ComponentHierarchyDropHandler.VerticalDropLocation;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentHelpAction;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ComponentHierarchyManager;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ComponentPaletteManager;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ObjectInspectorManager;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Facets;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timers;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.TableColumnModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.nogui.DataLoadCoordinatorTriggerModel;
import com.telsaria.studio.ui.util.UiHelper;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.ide.DataManager;
import com.intellij.ide.actions.ShowFilePathAction;
import com.intellij.ide.util.FileStructurePopup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.tree.TreeVisitor;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StatusText;
import com.intellij.util.ui.tree.TreeUtil;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.DropMode;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts at once as the tree widget, the drop target, the data provider for delete/cut/copy/paste,
 * and the listener for grid rows and container attach/detach. The model updates done in these
 * callbacks are skipped once deactivate has set hierarchyModel to null.
 */
public class ComponentHierarchy extends Tree implements ScreenDesignerComponent,
        RowsListener, DataProvider, ComponentAttachListener, ComponentDetachListener {
    private static Logger log = Logger.getInstance(ComponentHierarchy.class);
    /**
     * Same value for light and dark themes, so the drop-insertion rectangle looks the same in
     * both.
     */
    private static final Color LINE_COLOR = new JBColor(0x6382BF, 0x6382BF);
    private static final long serialVersionUID = 1L;
    /**
     * User-data key under which setComponentName stores a component's display name through
     * FormHelper.putUserData.
     */
    public static final String COMPONENT_NAME_KEY = "componentName";

    /**
     * Also installed as the tree's transfer handler. activate hands it the component processor,
     * and addComponent routes grid, form and non-visual additions through it.
     */
    private final ComponentHierarchyDropHandler dropHandler;
    final Project project;

    @Nullable
    private RootComponent target;

    private final EditorComponentSelectListener editorComponentSelectListener;
    private final EditorComponentDeleteListener editorComponentDeleteListener;
    /**
     * These three are set by activate and reset to null by deactivate. The editing methods return
     * early while the ones they need are null.
     */
    private @Nullable InheritanceManager inheritanceManager;
    private @Nullable ScreenLayoutDesigner designer;
    public @Nullable DesignerComponentProcessor componentProcessor;
    /**
     * Two-way id index. setComponentId is the only method that puts entries, and it always writes
     * both maps together. deleteComponentId and clearStates remove entries. Id uniqueness is
     * tested with idMap.containsValue.
     */
    private HashMap<Component, String> idMap = new HashMap<>();
    private HashMap<String, Component> componentMap = new HashMap<>();
    @Nullable
    private ComponentHierarchyTreeModel hierarchyModel;
    /**
     * Created once per tree. The Shift+F1 binding asks it for the component help action.
     */
    final ActionManager actionManager;

    //region Paint insertion line
    private int myInsertAfterRow = -1;
    private int myRelativeDepthToInsertionRow = 0;
    @Nullable
    private Rectangle myInsertionRowBounds;
    @Nullable
    private Rectangle myInsertionReceiverBounds;
    //endregion

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
    }

    //region Select last position in hierarchy
    private Map<String, SelectionInfo> designerLastSelections = new HashMap<>();
    //endregion

    final PsiManager psiManager;

    /**
     * Sets up selection mode, drag and drop, rendering, speed search, mouse handling and the
     * Shift+F1 help key. The HierarchyDropTarget wraps the drop target that exists after
     * setTransferHandler, so those two calls must stay in this order.
     */
    public ComponentHierarchy(Project project) {
        this.project = project;
        this.psiManager = PsiManager.getInstance(project);
        actionManager = new ActionManager(project);
        editorComponentSelectListener = new EditorComponentSelectListener(this);
        editorComponentDeleteListener = new EditorComponentDeleteListener(this);
        // Discontiguous selection lets several components be picked for copy, delete or paste at
        // once.
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        dropHandler = new ComponentHierarchyDropHandler(this);
        setTransferHandler(dropHandler);
        setDropTarget(new HierarchyDropTarget(this, getDropTarget()));
        setCellRenderer(new HierarchyNodeRender());
        // Speed search matches against the text FileStructurePopup derives from each node's user
        // object. A node with no user object yields null and is never matched.
        new TreeSpeedSearch(this, path -> {
            Object last = TreeUtil.getLastUserObject(path);
            return last != null ? FileStructurePopup.getSpeedSearchText(last) : null;
        });
        addMouseListener(new StructurePaneMouseListener(this));
        // Active while focus is anywhere inside this tree, and opens component help for the first
        // selected component.
        registerKeyboardAction(event -> processHelpAction(event, actionManager.getComponentHelpAction()),
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Returns the hierarchy held by the project's ComponentHierarchyManager rather than creating a
     * tree.
     */
    public static ComponentHierarchy getInstance(@NotNull Project project) {
        return ComponentHierarchyManager.getInstance(project).getDesignerComponentNN();
    }

    /**
     * The class supplier is read when the action runs, so it reflects the selection at that
     * moment. With nothing selected, fromComponent receives null. The event source is passed as
     * the input event only when it is an InputEvent; otherwise null is passed.
     */
    private void processHelpAction(@NotNull EventObject event, @Nullable ComponentHelpAction action) {
        if (action == null) return;
        action.setClassSupplier(() -> {
            Collection<Component> selected = getSelectedComponents();
            Component component = selected.isEmpty() ? null : selected.iterator().next();
            return ComponentHelpAction.ComponentClassInfo.fromComponent(component);
        });
        DataContext context = DataManager.getInstance().getDataContext(this);
        final AnActionEvent e = AnActionEvent.createFromAnAction(action,
                event.getSource() instanceof InputEvent ? (InputEvent) event.getSource() : null,
                "ToolwindowPopup",
                context
        );
        action.actionPerformed(e);
    }

    @Nullable
    public Screen getScreen() {
        return designer == null ? null : designer.getScreen();
    }

    @Nullable
    public ScreenLayoutDesigner getDesigner() {
        return designer;
    }

    /**
     * True when any component carries the 'inherited' or 'modified' style name. An empty
     * collection gives false.
     */
    public boolean isComponentParent(Collection<Component> components) {
        return components.stream().anyMatch(component -> ComponentHelper.containsStyleName(component, "inherited") ||
                ComponentHelper.containsStyleName(component, "modified"));
    }

    /**
     * Single-component form of the style-name check. deleteComponent refuses components for which
     * it is true.
     */
    public boolean isComponentParent(Component component) {
        return ComponentHelper.containsStyleName(component, "inherited") ||
                ComponentHelper.containsStyleName(component, "modified");
    }

    /**
     * Builds the model inside UiWrapper.runComponent for the root. Expansion and selection restore
     * are deferred with invokeLater so they act on the newly installed model. The selection comes
     * from the info saved under this descriptor's file path. When there is none, a SelectionInfo
     * with path 'window' is used instead.
     */
    public void postInit(@NotNull RootComponent target) {
        UiWrapper.runComponent(target, () -> {
            setHierarchyModel(buildModel(target));
            ApplicationManager.getApplication().invokeLater(() ->{
                expandItemsRecursively();
                SelectionInfo selectionInfo = null;
                Screen screen = getScreen();
                XmlFile descriptor = screen == null ? null : screen.getDescriptor();
                if (descriptor != null && descriptor.getContainingFile() != null) {
                    String path = descriptor.getContainingFile().getVirtualFile().getPath();
                    selectionInfo = designerLastSelections.get(path);
                }
                TreePath treePath = findActualSelectionPath(selectionInfo);
                if (treePath != null) {
                    setSelectionPath(treePath);
                    scrollPathToVisible(treePath);
                    expandPath(treePath);
                }
            });
        });
    }

    /**
     * Keeps the field and the JTree model the same object. Passing null empties the tree.
     */
    private void setHierarchyModel(@Nullable ComponentHierarchyTreeModel hierarchyModel) {
        this.hierarchyModel = hierarchyModel;
        setModel(this.hierarchyModel);
    }

    @Nullable
    private TreePath findActualSelectionPath(@Nullable SelectionInfo selectionInfo) {
        if (getModel() == null) {
            return null;
        } else {
            SelectionInfo info = new SelectionInfo(this);
            info.path = "window";
            SelectionInfo target = selectionInfo == null ? info : selectionInfo;
            // Preorder depth-first traversal returns the first matching path in display order, or
            // null when no path matches.
            return (TreePath) TreeUtil.treePathTraverser(this).preOrderDfsTraversal().find(target::isSuitable);
        }
    }

    /**
     * The root node wraps the RootWindow, not the RootComponent. updateItems fills the tree below
     * it recursively.
     */
    private ComponentHierarchyTreeModel buildModel(@NotNull RootComponent target) {
        RootWindow rootWindow = target.getRoot();
        ComponentTreeNode root = new ComponentTreeNode(rootWindow);
        updateItems(rootWindow, root);
        return new ComponentHierarchyTreeModel(root);
    }

    /**
     * Adds one node under parent for each Modeled, non-placeholder child of target, and recurses
     * into children that may hold components. It also registers this tree as attach/detach
     * listener on notifier containers, so later changes reach it. BlackBox components are never
     * expanded.
     */
    private void updateItems(Component target, ComponentTreeNode parent) {
        if (target instanceof BlackBox) return;

        // For a RootComponent, the listeners go on its root window instead of on the component
        // itself.
        if (target instanceof ComponentAttachDetachNotifier || target instanceof RootComponent) {
            ComponentAttachDetachNotifier notifier = target instanceof RootComponent ?
                    ((RootComponent) target).getRoot() : (ComponentAttachDetachNotifier) target;
            notifier.addComponentAttachListener(this);
            notifier.addComponentDetachListener(this);
        }

        // A Panel other than a ScrollBoxPanel contributes its content. The content gets its own
        // node unless it is an InternalPart; in that case its children attach directly to parent.
        if (target instanceof Panel && !(target instanceof ScrollBoxPanel)) {
            HasComponents panelContent = (HasComponents) ((Panel) target).getContent();
            if (!(panelContent instanceof InternalPart)) {
                ComponentTreeNode contentNode = new ComponentTreeNode(panelContent);
                parent.add(contentNode);
                updateItems(panelContent, contentNode);
            } else {
                updateItems(panelContent, parent);
            }
        }

        // A row node lists only cells whose area starts in this row and column, so a spanning
        // component appears once, under its top-left cell. Example: a component covering columns
        // 0-1 of row 2 is returned at col 0 and at col 1, but only the col 0 visit has
        // getColumn1()==col, so one node is added.
        if (target instanceof GridRow) {
            GridRow row = (GridRow) target;
            GridLayout gridLayout = row.getGridLayout();
            // indexOf gives -1 when the row is no longer among its grid's rows, and then the row
            // lists no children.
            int rowId = gridLayout.getGridRows().indexOf(row);
            if (rowId >= 0) {
                int columns = gridLayout.getColumns();
                for (int col = 0; col < columns; col++) {
                    Component gridComponent = gridLayout.getComponent(col, rowId);
                    if (gridComponent != null) {
                        Area area = gridLayout.getComponentArea(gridComponent);
                        if (area != null
                                && area.getRow1() == rowId
                                && area.getColumn1() == col
                                && gridComponent instanceof Modeled
                                && !(gridComponent instanceof LayoutPlaceHolder)) {
                            ComponentTreeNode rowNode = new ComponentTreeNode(gridComponent);
                            parent.add(rowNode);
                            if (gridComponent instanceof HasComponents && !(gridComponent instanceof BlackBox) &&
                                    (!(gridComponent instanceof CustomComponent) ||
                                            gridComponent instanceof ComponentContainer)) {
                                updateItems(gridComponent, rowNode);
                            }
                        }
                    }
                }
            }
        } else if (target instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) target;
            for (GridRow row : gridLayout.<GridRow>getGridRows()) {
                ComponentTreeNode rowNode = new ComponentTreeNode(row);
                parent.add(rowNode);
                setComponentNameAsId(row);
                updateItems(row, rowNode);
            }
            gridLayout.addRowListener(this);
        } else if (target instanceof HasComponents) {
            HasComponents hasComponents = (HasComponents) target;
            // For a ScrollBoxPanel or a RootComponent, children come from the inner content or
            // composition root instead of the target's own iterator.
            if (target instanceof ScrollBoxPanel) {
                hasComponents = (HasComponents) ((ScrollBoxPanel) target).getContent();
            }
            if (target instanceof RootComponent) {
                hasComponents = (Panel) ((RootComponent) target).getCompositionRoot();
            }
            Collection<Component> components;
            Form form;

            // A Form without columns lists its cells directly. With columns, it lists the
            // FormColumn objects, and each column then lists its own cells in the branch below.
            if (target instanceof Form) {
                form = (Form) target;
                if (form.getFormColumns().isEmpty()) {
                    // noinspection unchecked
                    components = Lists.newArrayList(form.iterator());
                } else {
                    //noinspection unchecked
                    components = Lists.newArrayList(form.getFormColumns());
                }
            } else if (target instanceof FormColumn && ((FormColumn) target).getForm() != null) {
                components = new ArrayList<>();
                form = ((FormColumn) target).getForm();
                int columnId = form.getFormColumns().indexOf(target);
                for (int i = 0; i < form.getRows(); i++) {
                    Component component = form.getComponent(columnId, i);
                    if (component != null) {
                        Area area = form.getComponentArea(component);
                        if (area.getColumn1() == columnId && area.getRow1() == i) {
                            components.add(component);
                        }
                    }
                }
            } else {
                //noinspection unchecked
                components = Lists.newArrayList(hasComponents.iterator());
            }

            // Placeholders and non-Modeled children get no node. Recursion follows the same rule
            // as areChildrenAllowed.
            for (Component component : components) {
                if ((component instanceof Modeled) && !(component instanceof LayoutPlaceHolder)) {
                    ComponentTreeNode childNode = new ComponentTreeNode(component);
                    parent.add(childNode);
                    if (component instanceof HasComponents && !(component instanceof BlackBox) &&
                            (!(component instanceof CustomComponent) || component instanceof ComponentContainer)) {
                        updateItems(component, childNode);
                    }
                }
            }
        }
    }

    /**
     * Picks the displayed name from the model. A table column uses the first non-empty of its
     * column id, its property and its XML name. A data-load trigger uses its property. Any other
     * model uses getIdOrName.
     */
    public void setComponentNameAsId(Component target, ComponentModel componentModel) {
        if (componentModel instanceof TableColumnModel) {
            String columnId = componentModel.getStringProperty(GuiComponentProperties.TABLE_COLUMN_COLUMN_ID);
            if (StringUtil.isEmpty(columnId)) {
                columnId = componentModel.getStringProperty(GuiComponentProperties.TABLE_COLUMN_PROPERTY);
            }
            if (StringUtil.isEmpty(columnId)) {
                columnId = componentModel.getXmlName();
            }
            setComponentName(target, columnId);
        } else if (componentModel instanceof DataLoadCoordinatorTriggerModel) {
            setComponentName(target, ((DataLoadCoordinatorTriggerModel) componentModel).getProperty());
        } else {
            setComponentName(target, componentModel.getIdOrName());
        }
    }

    /**
     * Names the component after its id, or after the value of IdNotSupported. When that is null or
     * blank, ComponentModelMapper.getComponentSimpleName is used instead.
     */
    public void setComponentNameAsId(Component target) {
        String id = getComponentIdOrSubstitute(target);
        if (StringUtils.isNotBlank(id)) {
            setComponentName(target, id);
        } else {
            setComponentName(target, ComponentModelMapper.getComponentSimpleName(target));
        }
    }

    /**
     * IdNotSupported components supply getInsteadOfIdValue. Other components are looked up in
     * idMap without creating an id, so the result may be null.
     */
    @Nullable
    public String getComponentIdOrSubstitute(Component component) {
        return component instanceof IdNotSupported
                ? ((IdNotSupported) component).getInsteadOfIdValue()
                : getComponentId(component, false);
    }

    /**
     * Removes a component through the processor unless it is a grid row, is inherited or modified,
     * is root-level, or is the direct content of a Panel or LoginForm. The node to select
     * afterwards is chosen before removal: the next sibling, else the previous sibling, else the
     * parent.
     */
    public void deleteComponent(Component component, boolean collapseLayout) {
        if (component instanceof GridRow || isComponentParent(component) || designer == null ||
                componentProcessor == null || hierarchyModel == null) {
            return;
        }

        // The model's own inheritance state is checked as well, so components the model marks
        // PARENT or MODIFIED are kept even without the style names.
        ComponentModel model = designer.getComponentModelMapper().getModel(component);
        if (model == null || model.getInheritanceState() == InheritanceState.PARENT ||
                model.getInheritanceState() == InheritanceState.MODIFIED) {
            return;
        }

        if ((component instanceof RootComponent) || component.getParent() instanceof RootComponent)
            return;
        if ((component.getParent() instanceof Panel) || component.getParent() instanceof LoginForm)
            return;

        ComponentContainer parent = getComponentParent(component);
        if (parent != null) {
            Component nextSibling = hierarchyModel.nextItemId(component);
            Component prevSibling = hierarchyModel.prevItemId(component);
            Component goAfterTarget;
            if (nextSibling != null) {
                goAfterTarget = nextSibling;
            } else if (prevSibling != null) {
                goAfterTarget = prevSibling;
            } else {
                goAfterTarget = parent;
            }

            componentProcessor.remove(component, parent, collapseLayout);
            // An EditableGridLayout parent is compressed after the removal. Otherwise, a removed
            // Action has its id released through deleteActionComponent.
            if (parent instanceof EditableGridLayout) {
                ((EditableGridLayout) parent).compress();
            } else if (component instanceof Action) {
                deleteActionComponent(parent, (Action) component);
            }
            // Ids of the component and of all its descendants leave both maps, so new components
            // can take them.
            deleteComponentIdRecursively(component);
            if (collapseLayout) {
                postDeleteComponent(parent);
            }
            // If the chosen neighbour is no longer in the model, the parent is selected instead.
            // For an InternalPart parent, its owner is selected.
            if (hierarchyModel.containsByComponent(goAfterTarget)) {
                goAfterTarget = goAfterTarget;
            } else if (parent instanceof InternalPart) {
                goAfterTarget = ((InternalPart) parent).getOwner();
            } else {
                goAfterTarget = parent;
            }
            if (goAfterTarget != null) {
                selectValue(goAfterTarget);
            }
        }
        updateInheritanceState();
    }

    /**
     * After a collapsing delete, a container whose XML tag has no attributes and no sub-tags is
     * itself removed from its parent. Layout containers, non-tag owners and containers without a
     * writable tag are kept. This method checks only one level up.
     */
    private void postDeleteComponent(ComponentContainer container) {
        if (!(container instanceof XmlTagOwner) || componentProcessor == null || container instanceof Layout)
            return;

        XmlTag tag = ((XmlTagOwner) container).getWritableTag();

        if (tag == null) return;

        HasComponents parent = container.getParent();

        if ((tag.getAttributes().length == 0) && (tag.getSubTags().length == 0) &&
                parent instanceof ComponentContainer) {
            componentProcessor.remove(container, (ComponentContainer) parent, true);
        }
    }

    /**
     * Affects only actions that have a non-empty id and an enclosing ActionsHolder. The id is
     * cleared on the action, and ObjectInspector.updateActionId receives the holder, the action
     * and the old id.
     */
    private void deleteActionComponent(ComponentContainer parent, @NotNull Action action) {
        String actionId = action.getActionId();
        if (StringUtil.isEmpty(actionId)) return;
        ActionsHolder actionsHolder = ModelHelper.findParentComponent(parent, ActionsHolder.class);
        if (actionsHolder == null) return;
        action.setActionId(null);
        ObjectInspector objectInspector = ObjectInspector.getInstance(project);
        objectInspector.updateActionId(actionsHolder, action, actionId);
    }

    /**
     * Recomputes inheritance only when the object inspector reports that the screen extends
     * another screen and an InheritanceManager is bound.
     */
    private void updateInheritanceState() {
        ObjectInspector objectInspector = ObjectInspector.getInstance(project);
        if (inheritanceManager != null && objectInspector.isScreenExtends()) {
            inheritanceManager.updateInheritanceState(objectInspector.getAncestorModel(), objectInspector.getRootComponent());
        }
    }

    /**
     * When the parent is not a ComponentContainer, a FormColumn falls back to its form. Any other
     * component gets null, and deleteComponent then removes nothing.
     */
    @Nullable
    private ComponentContainer getComponentParent(Component component) {
        if (component.getParent() instanceof ComponentContainer) {
            return (ComponentContainer) component.getParent();
        } else return component instanceof FormColumn ? ((FormColumn) component).getForm() : null;
    }

    /**
     * Container components are walked through getOwnComponents, and other HasComponents through
     * their iterator.
     */
    private void deleteComponentIdRecursively(Component component) {
        deleteComponentId(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getOwnComponents()) {
                deleteComponentIdRecursively(child);
            }
        } else if (component instanceof HasComponents) {
            for (Component child : (HasComponents) component) {
                deleteComponentIdRecursively(child);
            }
        }
    }

    /**
     * Only Identifiable components are handled. The id found in idMap is removed from componentMap
     * as well.
     */
    public void deleteComponentId(Component component) {
        if (!(component instanceof Identifiable)) return;
        String id = idMap.remove(component);
        if (id != null) {
            componentMap.remove(id);
        }
    }

    /**
     * Serializes each component's model into one clipboard entry, with the XML tags kept in a
     * parallel list at the same index. Returns false without setting clipboard content if any
     * component is root-level or a grid row.
     */
    public boolean copyComponentsToClipboard(Collection<Component> components) {
        if (designer == null) {
            return false;
        }

        ComponentModelMapper mapper = designer.getComponentModelMapper();
        Clipboard clipboard = designer.getClipboard();
        byte[][] contentData = new byte[components.size()][];
        List<XmlTag> tags = new ArrayList<>();

        int i = 0;
        for (Component component : components) {
            if ((component instanceof RootComponent) || component.getParent() instanceof RootComponent ||
                    component instanceof GridRow) {
                return false;
            }

            ComponentModel model = mapper.getModel(component);
            if (model != null) {
                PropertyValue<XmlTag> xmlTagComponentProperty = model.getProperty(
                        GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY
                );
                tags.add(xmlTagComponentProperty == null ? null : xmlTagComponentProperty.getValue());
                // The tag property is cleared across the whole model subtree before serialization,
                // so the bytes hold no PSI tags. The tags travel separately through
                // setComponentTags.
                clearXmlTagComponents(model);
            } else {
                tags.add(null);
            }

            byte[] data = ComponentModelMapper.serializeModel(model);
            contentData[i++] = data;
        }

        clipboard.setContent(contentData, ComponentModel.class);
        clipboard.setComponentTags(tags);
        return true;
    }

    private void clearXmlTagComponents(ComponentModel model) {
        model.setProperty(GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY, null);

        for (ComponentModel childComponentModel : model.getChildComponents()) {
            clearXmlTagComponents(childComponentModel);
        }
    }

    /**
     * Called after a node has been added. It re-analyzes the visual layout and recomputes
     * inheritance under UiWrapper.runComponent for the node's component.
     */
    public void postAddedComponent(ComponentTreeNode node) {
        screenChanged();
        UiWrapper.runComponent(node.getComponent(), this::updateInheritanceState);
    }

    public void screenChanged() {
        if (designer != null) {
            designer.getVisualDesigner().analyzeLayout();
        }
    }

    /**
     * Paste is allowed only when the clipboard holds ComponentModel content, which is the type
     * copyComponentsToClipboard writes.
     */
    public boolean isPasteAllowed() {
        if (designer == null) {
            return false;
        }

        Clipboard clipboard = designer.getClipboard();
        return !clipboard.isEmpty() && clipboard.getType() == ComponentModel.class;
    }

    /**
     * Each non-null entry is deserialized into a fresh model and an editable component under the
     * target's root window. Identifiable components get a random internal id, so pasting twice
     * yields distinct components. Once all entries are added, the pasted components are copied
     * back, so the clipboard then refers to them.
     */
    public void pasteComponentsFromClipboard(Component target) {
        if (designer == null) {
            return;
        }

        Clipboard clipboard = designer.getClipboard();
        if (!clipboard.isEmpty() && clipboard.getType() == ComponentModel.class) {
            List<Component> pastedComponents = new ArrayList<>();
            byte[][] contentData = clipboard.getContent();
            List<XmlTag> tags = clipboard.getComponentTags();
            for (int i = 0; i < contentData.length; i++) {
                byte[] bytes = contentData[i];
                if (bytes != null) {
                    ComponentModel model = ComponentModelMapper.unserializeModel(bytes);
                    Component component = designer.getComponentModelMapper().createEditableComponent(model,
                            model.getComponentClass(), RootWindow.getInstance(target)
                    );
                    if (component instanceof Identifiable) {
                        ((Identifiable) component).setInternalId(UUID.randomUUID());
                    }
                    XmlTag tag = tags.get(i);
                    if (tag != null && component instanceof XmlTagOwner) {
                        // The saved tag is copied inside a read action. If copying throws, the
                        // component is left with no tag.
                        ReadAction.run(() -> {
                            try {
                                ((XmlTagOwner) component).setTag((XmlTag) tag.copy());
                            } catch (Exception e) {
                                ((XmlTagOwner) component).setTag(null);
                            }
                        });

                        if (component instanceof AbstractComponent) {
                            FormHelper.putUserData(((AbstractComponent) component), "isDeletePrevTag",
                                    false);
                        }
                    }
                    // A location of -1 means no index, so ordered layouts append the component at
                    // the end.
                    addComponent(component, -1, target, model);
                    pastedComponents.add(component);
                }
            }
            screenChanged();
            copyComponentsToClipboard(pastedComponents);
        }
    }

    /**
     * Resolves where source goes relative to target and adds it through the processor. Internal
     * grid or horizontal layouts redirect to their parent, and a RootWindow redirects to its
     * layout. A failed check shows a notification and stops. If the add succeeds, the source is
     * selected and inheritance is refreshed.
     */
    public void addComponent(@NotNull Component source, int location, Component target, @Nullable ComponentModel model) {
        if (componentProcessor == null) return;

        ComponentContainer container = null;

        if (target instanceof InternalGridLayout || target instanceof InternalHorizontalLayout) {
            if (target.getParent() == null) {
                CubaNotificationsManager.showNotification("Layout error",
                        "InternalGridLayout has not parent component");
                return;
            }
            target = target.getParent();
        }

        if (target instanceof RootWindow) {
            Layout layout = ((RootWindow) target).getLayout();
            if (layout != null) {
                // try to add component to root layout
                target = layout;
            }
        }

        if (!UiHelper.allowInsert(target)) {
            CubaNotificationsManager.showNotification("Element can not be overridden");
            return;
        }

        if (!UiHelper.allowInsertToMainWindowLayout(target, source)) {
            CubaNotificationsManager.showNotification(String.format("Element with the same name(%s) already exists in layout",
                    source.getClass().getSimpleName()));
            return;
        }

        // A Tab may only go into a TabSheet, and a visual component never goes into a non-visual
        // one.
        if ((source instanceof Tab) && !(target instanceof TabSheet) ||
                target instanceof NoGuiComponent && source instanceof GuiComponent) {
            CubaNotificationsManager.showNotification("Layout error", "Cannot add component here");
            return;
        }

        // Non-visual components other than data, dsContext, actions, timers and facets go to the
        // target or its parent container through the drop handler. If neither is a container,
        // nothing is added, though selectValue is still called.
        if ((source instanceof NoGuiComponent) && !(source instanceof Data) && !(source instanceof DsContext) &&
                !(source instanceof Actions) && !(source instanceof Timers) && !(source instanceof Facets)) {
            if (target instanceof ComponentContainer) {
                container = (ComponentContainer) target;
            } else if (target.getParent() instanceof ComponentContainer) {
                container = (ComponentContainer) target.getParent();
            }
            if (container != null) {
                dropHandler.addNewComponent(source, container, null,
                        null, VerticalDropLocation.MIDDLE
                );
            }
            selectValue(source);
            return;
        }

        // The model's id is registered with makeUnique true, so an id that is already taken is
        // replaced by a generated one instead of failing.
        if (model != null) {
            String componentId = model.getId();
            if (source instanceof Identifiable && StringUtils.isNotBlank(componentId)) {
                setComponentId(source, componentId, true);
            }
        }

        container = getOutsideProcessLayout(target, source);

        // For a GridLayout container, the source goes to the first row that holds a placeholder,
        // or to the grid itself when there is none. A failed drop-handler add returns before
        // selection.
        if (container != null && (container instanceof GridRow ||
                container instanceof Form || container instanceof FormColumn ||
                container instanceof GridLayout || source instanceof FormColumn)) {
            boolean success = dropHandler.addNewComponent(source,
                    container instanceof GridLayout ? getFreeGridRowOrGridLayout((GridLayout) container) : container,
                    null,
                    null, VerticalDropLocation.MIDDLE
            );
            if (!success) {
                return;
            }
        } else if (target instanceof HasComponents &&
                (!(target instanceof SelectiveContainer) ||
                        ((SelectiveContainer) target).canContain(source))) {
            HasComponents hasComponents = (HasComponents) target;
            try {
                addComponent(source, location, hasComponents);
            } catch (UnsupportedOperationException e) {
                handleExceptionOnAddition(e);
                return;
            }
        } else {
            // Leaf target: the source is placed right after the target in its parent. Inside a
            // Form, the parent becomes the FormColumn at the target's first column when that entry
            // is non-null.
            Object parent = target.getParent();
            if (parent instanceof Form) {
                Area area = ((Form) parent).getComponentArea(target);
                FormColumn parentFormColumn = ((Form) parent).getFormColumns().get(area.getColumn1());
                if (parentFormColumn != null) {
                    parent = parentFormColumn;
                }
            }
            // Scans cells row by row, starting just after the target's area and wrapping to column
            // 0 of the next row. It stops at the first empty or placeholder cell, or past the last
            // row. Example: in a 3-column grid with the target at (1,0), the scan starts at (2,0);
            // if that cell is occupied, it moves on to (0,1).
            if (parent instanceof GridLayout) {
                GridLayout gridLayout = (GridLayout) parent;
                Area currentArea = gridLayout.getComponentArea(target);
                int column = currentArea.getColumn2() + 1;
                int row = currentArea.getRow2();
                if (column == gridLayout.getColumns()) {
                    row++;
                    column = 0;
                }
                while (gridLayout.getComponent(column, row) != null &&
                        !(gridLayout.getComponent(column, row) instanceof LayoutPlaceHolder)) {
                    column++;
                    if (column == gridLayout.getColumns()) {
                        row++;
                        column = 0;
                    }
                    if (row >= gridLayout.getRows()) {
                        break;
                    }
                }
                // If the chosen cell overlaps another or is out of bounds, the processor is called
                // again with -1,-1.
                try {
                    componentProcessor.add(source, gridLayout, column, row);
                } catch (OverlapsException | OutOfBoundsException e) {
                    componentProcessor.add(source, gridLayout, -1, -1);
                }
                // The alignment property holds an integer bitmask for Vaadin's Alignment. A
                // non-numeric value makes Integer.parseInt throw NumberFormatException.
                if (model != null) {
                    String alignment = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignment != null) {
                        int code = Integer.parseInt(alignment);
                        gridLayout.setComponentAlignment(source, new Alignment(code));
                    }
                }
            } else if (parent instanceof AbstractOrderedLayout) {
                // The source is inserted right after the target. Example: a target at index 2
                // gives index 3.
                AbstractOrderedLayout layout = (AbstractOrderedLayout) parent;
                int index = layout.getComponentIndex(target) + 1;
                try {
                    componentProcessor.add(source, layout, index);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    return;
                }

                if (model != null) {
                    String alignValue = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
                    if (alignValue != null) {
                        int code = Integer.parseInt(alignValue);
                        layout.setComponentAlignment(source, new Alignment(code));
                    }
                }
            } else {
                // Any other parent is cast to HasComponents and handed to the location-based
                // overload.
                try {
                    addComponent(source, location, (HasComponents) parent);
                } catch (UnsupportedOperationException e) {
                    handleExceptionOnAddition(e);
                    return;
                }
            }
        }
        selectValue(source);
        updateInheritanceState();
    }

    /**
     * Returns the target when it is a container that accepts source, otherwise the target's
     * container parent. A grid parent is narrowed to the GridRow where the target's area starts.
     */
    @Nullable
    private ComponentContainer getOutsideProcessLayout(Component target, Component source) {
        if (target instanceof ComponentContainer && (
                !(target instanceof SelectiveContainer) ||
                        ((SelectiveContainer) target).canContain(source))) {
            return (ComponentContainer) target;
        }

        if (!(target.getParent() instanceof ComponentContainer)) {
            return null;
        }

        ComponentContainer container = (ComponentContainer) target.getParent();
        if (container instanceof GridLayout) {
            Area area = ((GridLayout) container).getComponentArea(target);
            if (area != null && area.getRow1() >= 0) {
                container = ((GridLayout) container).getGridRows().get(area.getRow1());
            }
        }

        return container;
    }

    /**
     * Row-major scan in which the first row containing any LayoutPlaceHolder wins. Example:
     * placeholders only at (2,1) and (0,3) give row 1. With no placeholder, the grid itself is
     * returned.
     */
    @NotNull
    private ComponentContainer getFreeGridRowOrGridLayout(@NotNull GridLayout gridLayout) {
        for (int row = 0; row < gridLayout.getRows(); row++) {
            for (int column = 0; column < gridLayout.getColumns(); column++) {
                Component component = gridLayout.getComponent(column, row);
                if (component instanceof LayoutPlaceHolder) {
                    return gridLayout.getGridRows().get(row);
                }
            }
        }

        return gridLayout;
    }

    /**
     * The exception message is appended to the notification only when it has non-blank text.
     */
    private void handleExceptionOnAddition(UnsupportedOperationException e) {
        String error = "Cannot add component here";
        if (StringUtils.isNotBlank(e.getMessage())) {
            error += ". " + e.getMessage();
        }
        CubaNotificationsManager.showNotification("Layout error", error);
    }

    /**
     * A ScrollBoxPanel receives children in its internal layout. Targets that are not containers
     * are ignored. An index is honoured only when it lies in 0..count-1 and the target is an
     * ordered layout; otherwise the source is appended, so -1 or an index that is too large
     * appends.
     */
    public void addComponent(Component source, int location, HasComponents target) {
        if (componentProcessor == null || designer == null) return;

        ComponentContainer container;
        if (target instanceof ScrollBoxPanel) {
            container = ((ScrollBoxPanel) target).getInternalLayout();
        } else if (target instanceof ComponentContainer) {
            container = (ComponentContainer) target;
        } else {
           return;
        }

        if ((location >= 0) && (location < container.getComponentCount()) &&
                (target instanceof AbstractOrderedLayout)) {

            componentProcessor.add(source, (ComponentContainer) target, location);
        } else {
            componentProcessor.add(source, container);
        }
    }

    public Project getProject() {
        return project;
    }

    /**
     * Runs later on the event thread and does nothing without a model. No argument, or null,
     * clears the selection. Otherwise the first component that has a node is selected, scrolled to
     * and expanded, and the remaining components are ignored.
     */
    public void selectValue(@Nullable final Component... components) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if ((hierarchyModel == null)) {
                return;
            }
            if (components == null || components.length == 0) {
                clearSelection();
                return;
            }
            for (Component component : components) {
                ComponentTreeNode componentNode = hierarchyModel.findNodeByComponent(component);
                if (componentNode != null) {
                    TreePath treePath = new TreePath(componentNode.getPath());
                    setSelectionPath(treePath);

                    scrollPathToVisible(treePath);
                    expandPath(new TreePath(componentNode.getPath()));
                    break;
                }
            }
        });
    }

    /**
     * Descends only into nodes whose writable tag encloses tag. Returns the node with an
     * equivalent tag when found, otherwise the deepest enclosing node. A node that owns no tag
     * ends the search on its branch with null.
     */
    @Nullable
    public ComponentTreeNode findNodeByTag(@NotNull XmlTag tag) {
        ComponentTreeNode root = hierarchyModel == null ? null : (ComponentTreeNode) hierarchyModel.getRoot();
        return root == null ? null : findNodeByTag(tag, root);
    }

    @Nullable
    private ComponentTreeNode findNodeByTag(XmlTag tag, ComponentTreeNode node) {
        Component nodeComponent = node.getComponent();
        if (!(nodeComponent instanceof XmlTagOwner)) {
            return null;
        }
        XmlTag nodeTag = ((XmlTagOwner) nodeComponent).getWritableTag();

        if (PsiManager.getInstance(project).areElementsEquivalent(nodeTag, tag)) {
            return node;
        }

        if (!PsiTreeUtil.isAncestor(nodeTag, tag, false)) {
            return null;
        }

        if (node.getChildCount() > 0) {
            for (ComponentTreeNode child : node.getChildren()) {
                ComponentTreeNode result = findNodeByTag(tag, child);
                if (result != null) {
                    return result;
                }
            }
        }

        return node;
    }

    @Nullable
    public ComponentTreeNode findNodeByComponent(Component component) {
        return hierarchyModel == null ? null : hierarchyModel.findNodeByComponent(component);
    }

    public String getComponentId(Component component) {
        return getComponentId(component, false);
    }

    /**
     * Fixed ids are returned for root, layout, fragment root and root window without using idMap.
     * An EmptyContainerPlaceHolder is resolved first, so a wrapped Layout is still looked up in
     * idMap. With createIfNotExists, a missing id is generated; it is free by construction, so the
     * strict store cannot throw.
     */
    public String getComponentId(Component component, boolean createIfNotExists) {
        if (component instanceof RootComponent) {
            return "Root";
        }

        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        } else if (component instanceof Layout) {
            return "layout";
        } else if (component instanceof FragmentRoot) {
            return "fragment";
        } else if (component instanceof RootWindow) {
            return "window";
        }

        String id = idMap.get(component);
        if (id == null && createIfNotExists) {
            id = generateId(component);
            setComponentId(component, id, false);
        }

        return id;
    }

    /**
     * Keeps id when it equals the component's current id or is unused. Otherwise the first free _N
     * suffix is appended to id itself. Example: with 'button' held by another component, the
     * result is 'button_1', or 'button_2' if 'button_1' is also taken.
     */
    public String makeUniqueId(Component component, String id) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }
        if (!ObjectUtils.equals(id, idMap.get(component)) && id != null && idMap.containsValue(id)) {
            id = generateId(id);
        }
        return id;
    }

    /**
     * Strict rename. A taken id makes the three-argument call throw; the previous id is then
     * restored, the component reselected and the exception rethrown. IdNotSupported components are
     * left unchanged.
     */
    public void setComponentId(Component component, String id) {
        if (component instanceof IdNotSupported) {
            return;
        }
        String prevId = getComponentId(component);
        try {
            setComponentId(component, id, true);
        } catch (IllegalArgumentException e) {
            setComponentId(component, prevId, false);
            selectValue(component);
            throw e;
        }
    }

    /**
     * Sets an id, or clears it when id is null, in both maps and on the Identifiable. The same id
     * is a no-op. A taken id is either replaced or rejected with IllegalArgumentException before
     * any map changes. A replacement comes from generateId(component), so it is based on the
     * component's type name, not on the requested id.
     */
    public void setComponentId(Component component, String id, boolean makeUnique) {
        if (component instanceof EmptyContainerPlaceHolder) {
            component = ((EmptyContainerPlaceHolder) component).getInstance();
        }

        String currentId = idMap.get(component);

        if (ObjectUtils.equals(id, currentId)) {
            return;
        }

        if (id != null && idMap.containsValue(id)) {
            if (makeUnique) {
                id = generateId(component);
            } else {
                throw new IllegalArgumentException("Name taken");
            }
        }

        // The old entries go first, so a component never holds two ids at once. A null currentId
        // is simply absent from componentMap.
        componentMap.remove(currentId);
        idMap.remove(component);

        if (id != null) {
            componentMap.put(id, component);
            idMap.put(component, id);
        }

        if (component instanceof Identifiable) {
            ((Identifiable) component).setComponentId(id);
        }
    }

    /**
     * The display name is stored in user data under COMPONENT_NAME_KEY. Targets that are not
     * AbstractComponent are ignored.
     */
    public void setComponentName(Component target, @Nullable String name) {
        if (target instanceof EmptyContainerPlaceHolder) {
            target = ((EmptyContainerPlaceHolder) target).getInstance();
        }
        if (target instanceof AbstractComponent) {
            FormHelper.putUserData((AbstractComponent) target, COMPONENT_NAME_KEY, name);
        }
    }

    /**
     * Tries base_1, base_2 and so on until a candidate is not yet a value in idMap.
     */
    private String generateId(String base) {
        int num = 1;
        String candidate = base + "_" + num++;
        while (idMap.containsValue(candidate)) {
            candidate = base + "_" + num++;
        }
        return candidate;
    }

    /**
     * The base name is the XML name for a StudioComponent. Otherwise it is the simple class name
     * when the DisplayName annotation is absent, UiHelper.getIFrameName(false) for an annotated
     * IFrame, or else the annotation value. The base is lowercased and given the first free _N.
     * Example: a non-studio class Label without the annotation yields 'label_1'.
     */
    private String generateId(Component component) {
        Class<?> componentClass = component.getClass();
        DisplayName displayName = componentClass.getAnnotation(DisplayName.class);
        String name;
        if (component instanceof StudioComponent) {
            name = ((StudioComponent) component).getXmlName();
        } else if (displayName == null) {
            name = componentClass.getSimpleName();
        } else if (componentClass == IFrame.class) {
            name = UiHelper.getIFrameName(false);
        } else {
            name = displayName.value();
        }
        String base = name.toLowerCase();
        int num = 1;
        String candidate = base + "_" + num++;
        while (idMap.containsValue(candidate)) {
            candidate = base + "_" + num++;
        }
        return candidate;
    }

    /**
     * Mirrors an attach in the tree. It skips Panels other than ScrollBox, placeholders,
     * InternalParts unsuitable for the container, placeholders whose instance already has a node,
     * and components whose data is IGNORE_CHANGE. The parent node is the grid row or form column
     * where the component starts, the owner of an InternalPart container, or the container itself.
     */
    @Override
    public void componentAttachedToContainer(ComponentAttachEvent event) {
        HasComponents target = event.getContainer();
        if (target instanceof Panel && !(target instanceof ScrollBox)) {
            return;
        }

        Component component = event.getAttachedComponent();
        if (component instanceof LayoutPlaceHolder) {
            return;
        }

        if (component instanceof InternalPart) {
            if (!((InternalPart) component).isSuitableFor(target)) return;
        }

        if (component instanceof EmptyContainerPlaceHolder) {
            Component instance = ((EmptyContainerPlaceHolder) component).getInstance();
            ComponentTreeNode existingNode = findNodeByComponent(instance);
            if (existingNode != null) {
                return;
            }
        }

        if (component instanceof AbstractComponent) {
            Object data = ((AbstractComponent) component).getData();
            if (data == LayoutDesigner.IGNORE_CHANGE) {
                return;
            }
        }

        Component owner = null;

        if (target instanceof InternalPart) {
            owner = ((InternalPart) target).getOwner();
        }

        setComponentNameAsId(component);

        Component parentNodeComponent;

        if (target instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) target;
            // If no GridRow exists yet for the component's starting row, no node is inserted here.
            int row = gridLayout.getComponentArea(component).getRow1();
            if (row >= gridLayout.getGridRows().size()) {
                return;
            }
            parentNodeComponent = gridLayout.getGridRows().get(row);
        } else if (target instanceof Form) {
            Form form = (Form) target;

            if (!(component instanceof FormColumn) && !form.getFormColumns().isEmpty()) {
                int column = form.getComponentArea(component).getColumn1();
                parentNodeComponent = form.getFormColumns().get(column);
            } else {
                parentNodeComponent = form;
            }
        } else {
            parentNodeComponent = owner == null ? target : owner;
        }

        ComponentTreeNode parentNode = findNodeByComponent(parentNodeComponent);
        if (parentNode == null) {
            return;
        }

        // The index is the component's position among the siblings it is counted with: the
        // internal layout's children, the form's columns, the grid cells starting in the same row,
        // or the container's children. Example: two same-row cells iterated before it give index
        // 2. A component not found gets the list size.
        int index = 0;
        Iterator<Component> iterator;
        List<Component> innerComponent;

        if (target instanceof ScrollBoxPanel) {
            innerComponent = Lists.newArrayList(((ScrollBoxPanel) target).getInternalLayout());
        } else if (target instanceof Form && component instanceof FormColumn) {
            innerComponent = Lists.newArrayList(((Form) target).getFormColumns());
        } else if (target instanceof GridLayout) {
            innerComponent = new ArrayList<>();
            Area area = ((GridLayout) target).getComponentArea(component);
            if (area != null) {
                List<Component> children = Lists.newArrayList(target);
                for (Component child : children) {
                    Area childArea = ((GridLayout) target).getComponentArea(child);
                    if (childArea != null && childArea.getRow1() == area.getRow1()) {
                        innerComponent.add(child);
                    }
                }
            }
        } else {
            //noinspection unchecked
            innerComponent = Lists.newArrayList(target);
        }

        iterator = innerComponent.iterator();

        while (iterator.hasNext()) {
            Component targetChild = iterator.next();
            if (targetChild == component) {
                break;
            }
            index++;
        }

        insertNodeAndUpdateItems(target, component, parentNode, index);

        expandItemsUp(owner == null ? target : owner);
    }

    /**
     * Deferred with invokeLater. The index is clamped to 0..childCount; for example, index 5 with
     * 3 children inserts at 3. The new node's subtree is then built by updateItems under the
     * container's UiWrapper context, which also registers listeners on the new container.
     */
    public void insertNodeAndUpdateItems(HasComponents target,
                                         Component component,
                                         ComponentTreeNode parentNode,
                                         int index) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (hierarchyModel == null) {
                return;
            }
            int childCount = parentNode.getChildCount();
            int locationIndex = index;
            if (locationIndex > childCount) {
                locationIndex = Math.max(childCount, 0);
            } else if (locationIndex < 0) {
                locationIndex = 0;
            }
            ComponentTreeNode componentNode = new ComponentTreeNode(component);
            hierarchyModel.insertNodeInto(componentNode, parentNode, locationIndex);

            UiWrapper.runComponent(target, () -> {
                if (component instanceof HasComponents) {
                    if (!(component instanceof CustomComponent) || component instanceof ComponentContainer) {
                        if (!(component instanceof BlackBox)) {
                            preUpdateItems(target, component);
                            updateItems(component, componentNode);
                        }
                    }
                }
            });
        });
    }

    /**
     * A column's cells are listed only when getForm() is non-null, so a FormColumn attached to a
     * Form gets its form set before updateItems runs.
     */
    private void preUpdateItems(HasComponents target, Component component) {
        if (target instanceof Form && component instanceof FormColumn) {
            ((FormColumn) component).setForm((Form) target);
        }
    }

    /**
     * The visitor continues only along paths that lead to the component's node, or reach that node
     * itself, and skips every other branch. As a result, only that chain is expanded. The
     * completion callback does nothing.
     */
    public void expandItemsUp(Component component) {
        ComponentTreeNode node = findNodeByComponent(component);
        if (node != null) {
            TreePath treePath = new TreePath(node.getPath());
            TreeUtil.expand(this, path -> {
                if (!path.isDescendant(treePath) &&
                        !path.equals(treePath)) {
                    return TreeVisitor.Action.SKIP_CHILDREN;
                } else {
                    return TreeVisitor.Action.CONTINUE;
                }
            }, path -> {

            });
        }
    }


    /**
     * Removes the detached component's node later on the event thread, while listeners come off
     * the component and its nested containers immediately. If several non-root nodes wrap the same
     * component, the one nearest the root is removed, together with its subtree. Components whose
     * data is IGNORE_CHANGE are ignored.
     */
    @Override
    public void componentDetachedFromContainer(ComponentDetachEvent event) {
        Component component = event.getDetachedComponent();
        if (component instanceof AbstractComponent) {
            Object data = ((AbstractComponent) component).getData();
            if (data == LayoutDesigner.IGNORE_CHANGE) {
                return;
            }
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            if (hierarchyModel == null) {
                return;
            }
            List<ComponentTreeNode> nodes = hierarchyModel.nodeTraverser()
                    .filter(node -> Objects.equals(node.getComponent(), component))
                    .filter(node -> node.getParent() != null)
                    .toList();

            if (nodes.size() == 1) {
                hierarchyModel.removeNodeFromParent(nodes.get(0));
            } else if (!nodes.isEmpty()) {
                ComponentTreeNode nodeToDelete = nodes.get(0);
                for (ComponentTreeNode node : nodes) {
                    if (node.getPath().length < nodeToDelete.getPath().length) {
                        nodeToDelete = node;
                    }
                }

                hierarchyModel.removeNodeFromParent(nodeToDelete);
            }
        });

        if (component instanceof HasComponents) {
            removeAttachDetachListeners(component);
        }

    }

    /**
     * A RootComponent is unhooked through its root window. The method then recurses over every
     * child of the container.
     */
    private void removeAttachDetachListeners(Component component) {
        if (component instanceof ComponentContainer || component instanceof RootComponent) {
            ComponentContainer container = component instanceof RootComponent ? ((RootComponent) component).getRoot() :
                    (ComponentContainer) component;
            container.removeComponentAttachListener(this);
            container.removeComponentDetachListener(this);
            for (Component child : container) {
                removeAttachDetachListeners(child);
            }
        }
    }

    /**
     * Reverse id lookup. Returns null for ids that were never registered or have been removed.
     */
    public Component getComponent(String id) {
        return componentMap.get(id);
    }

    /**
     * The row node is appended as the last child of the grid's node and named with
     * ComponentModelMapper's simple name.
     */
    @Override
    public void rowAdded(GridLayout source, GridRow row, int rowIndex) {
        if (hierarchyModel == null) {
            return;
        }
        ComponentTreeNode node = new ComponentTreeNode(row);
        setComponentName(row, ComponentModelMapper.getComponentSimpleName(row));
        ComponentTreeNode parent = findNodeByComponent(source);
        if (parent != null) {
            int childCount = parent.getChildCount();
            hierarchyModel.insertNodeInto(node, parent, childCount);
        }
    }

    @Override
    public void rowRemoved(GridLayout source, GridRow row) {
        if (hierarchyModel == null) {
            return;
        }
        ComponentTreeNode node = findNodeByComponent(row);
        if (node != null) {
            hierarchyModel.removeNodeFromParent(node);
        }
    }

    @Nullable
    public Layout getScreenLayout() {
        return target == null ? null : target.getLayout();
    }

    @Override
    public void childrenOrderUpdated(GridLayout source) {
    }

    @Override
    public void rowOrderChanged(GridLayout source) {
    }

    /**
     * Binds this tree to a designer: it takes the designer's inheritance manager and root, builds
     * a component processor shared with the drop handler, and clears the id maps. Each listener is
     * removed before it is added, so repeated activation leaves one registration. A missing layout
     * editor throws after designer, inheritanceManager and target are already set. The tree model
     * is built by postInit, not here.
     */
    @Override
    public void activate(@NotNull ScreenLayoutDesigner designer) {
        this.designer = designer;
        this.inheritanceManager = designer.inheritanceManager;
        target = designer.root;
        LayoutEditor layoutEditor = designer.getLayoutEditor();
        if (layoutEditor == null) {
            throw new IllegalStateException("Layout editor is null");
        }
        componentProcessor = new DesignerComponentProcessor(designer);
        dropHandler.setComponentProcessor(componentProcessor);
        clearStates();
        layoutEditor.removeListener(editorComponentSelectListener);
        layoutEditor.addListener(editorComponentSelectListener);
        layoutEditor.removeListener(editorComponentDeleteListener);
        layoutEditor.addListener(editorComponentDeleteListener);
    }

    @Nullable
    public InheritanceManager getInheritanceManager() {
        return inheritanceManager;
    }

    @Nullable
    public ComponentTreeNode getSingleSelectedNode() {
        // Exactly one selected node is needed; zero or several give null.
        ComponentTreeNode[] selectedNodes = getSelectedNodes(ComponentTreeNode.class, null);
        return selectedNodes.length == 1 ? selectedNodes[0] : null;
    }

    @Nullable
    public Component getSingleSelected() {
        ComponentTreeNode[] selectedNodes = getSelectedNodes(ComponentTreeNode.class, null);
        return selectedNodes.length == 1 ? selectedNodes[0].getComponent() : null;
    }

    public Collection<Component> getSelectedComponents() {
        return StreamEx.of(getSelectedNodes(ComponentTreeNode.class, null))
                .map(ComponentTreeNode::getComponent)
                .collect(Collectors.toList());
    }

    public void setTarget(@Nullable RootComponent target) {
        this.target = target;
    }

    public void clearStates() {
        idMap.clear();
        componentMap.clear();
    }

    @Nullable
    public DesignerComponentProcessor getComponentProcessor() {
        return componentProcessor;
    }

    public boolean areChildrenAllowedAndContains(Component component) {
        // Requires both the children-allowed rule and an existing node for the component.
        return hierarchyModel == null ? false :
                areChildrenAllowed(component) && hierarchyModel.containsByComponent(component);
    }

    /**
     * The same rule updateItems and insertNodeAndUpdateItems use to decide whether to descend into
     * a component.
     */
    public static boolean areChildrenAllowed(Component component) {
        return component instanceof HasComponents &&
                (!(component instanceof CustomComponent) || component instanceof ComponentContainer) &&
                !(component instanceof BlackBox);
    }

    /**
     * getRowCount grows as rows are expanded, so later iterations reach and open the newly visible
     * nested rows too.
     */
    public void expandItemsRecursively() {
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }

    }

    @Nullable
    @Override
    public Object getData(@NotNull String dataId) {
        // All four clipboard and delete keys resolve to a new ComponentHierarchyActionHandler
        // bound to this tree. Other keys give null.
        if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(dataId) ||
                PlatformDataKeys.CUT_PROVIDER.is(dataId) ||
                PlatformDataKeys.COPY_PROVIDER.is(dataId) ||
                PlatformDataKeys.PASTE_PROVIDER.is(dataId)) {
            return new ComponentHierarchyActionHandler(this);
        }
        return null;
    }

    /**
     * True only if no component is root-level, a direct child of a Panel, a grid row or an
     * InitialLayout. An empty collection yields true.
     */
    public boolean checkComponent(Collection<Component> components) {
        return components.stream().allMatch(component -> {
            boolean f1 = (component instanceof RootComponent) || (component.getParent() instanceof RootComponent);
            boolean f2 = (component.getParent() instanceof Panel);
            boolean f3 = (component instanceof GridRow);
            boolean isInitialLayout = component instanceof InitialLayout;
            return !f1 && !f2 && !f3 && !isInitialLayout;
        });
    }

    public boolean isTab(Collection<Component> components) {
        return components.stream().anyMatch(component -> component instanceof Tab);
    }

    /**
     * A ButtonsPanel counts only when its parent is a Table or the layout Tree component.
     */
    public boolean isInnerButtonsPanel(Collection<Component> components) {
        return components.stream().anyMatch(component -> component instanceof ButtonsPanel &&
                (component.getParent() instanceof Table
                        || component.getParent() instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tree));
    }

    /**
     * Compares each parent by identity with the first element's parent. An empty collection makes
     * iterator().next() throw NoSuchElementException.
     */
    public boolean hasAnotherParent(Collection<Component> targets) {
        HasComponents currentParent = targets.iterator().next().getParent();
        return targets.stream().anyMatch(component -> component.getParent() != currentParent);
    }

    /**
     * Fires nodeChanged so the node is repainted. Components without a node are ignored.
     */
    public void componentChanged(Component component) {
        ComponentTreeNode node = this.hierarchyModel == null ? null : this.hierarchyModel.findNodeByComponent(component);
        if (node != null) {
            this.hierarchyModel.nodeChanged(node);
        }
    }

    public ComponentHierarchyDropHandler getDropHandler() {
        return this.dropHandler;
    }

    /**
     * Repeated calls with the same row and depth do nothing, and a negative row clears the marker.
     * For depth below 1, the receiver rectangle is the ancestor 1-depth levels up: depth 0 frames
     * the row's parent and depth -1 its grandparent. If that walk runs out of ancestors, the row's
     * own bounds are kept.
     */
    public void markInsertionPoint(int row, int relativeDepthToInsertionRow) {
        if (row == this.myInsertAfterRow && relativeDepthToInsertionRow == this.myRelativeDepthToInsertionRow) {
            return;
        } else if (row < 0) {
            this.clearInsertionPoint();
        } else {
            this.myInsertAfterRow = row;
            this.myRelativeDepthToInsertionRow = relativeDepthToInsertionRow;
            this.myInsertionRowBounds = this.getRowBounds(this.myInsertAfterRow);
            this.myInsertionReceiverBounds = this.myInsertionRowBounds;
            if (this.myRelativeDepthToInsertionRow < 1) {
                TreePath path = this.getPathForRow(this.myInsertAfterRow);

                for(int i = this.myRelativeDepthToInsertionRow; i < 1 && path != null; ++i) {
                    path = path.getParentPath();
                }

                if (path != null) {
                    this.myInsertionReceiverBounds = this.getPathBounds(path);
                }
            }

            this.repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The marker is drawn after the tree so it lies on top of the rows.
        super.paintComponent(g);
        if (this.myInsertAfterRow >= 0) {
            this.paintInsertionPoint((Graphics2D)g);
        }

    }

    public void clearInsertionPoint() {
        this.myInsertionReceiverBounds = null;
        this.myInsertionRowBounds = null;
        this.myInsertAfterRow = -1;
        this.myRelativeDepthToInsertionRow = 0;
        this.repaint();
    }

    /**
     * Only the receiver's vertical extent is used; the rectangle spans the full tree width. The
     * color and rendering hints are restored in finally so later painting is unaffected.
     */
    private void paintInsertionPoint(@NotNull Graphics2D g2D) {
        if (this.myInsertionReceiverBounds == null || this.myInsertionRowBounds == null) {
            return;
        }

        RenderingHints oldHints = g2D.getRenderingHints();
        Color oldColor = g2D.getColor();
        try {
            g2D.setColor(LINE_COLOR);
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            paintInsertionRectangle(g2D, this.getX(), this.myInsertionReceiverBounds.y, this.getWidth(), this.myInsertionReceiverBounds.height);
        } finally {
            g2D.setRenderingHints(oldHints);
            g2D.setColor(oldColor);
        }
    }

    private static void paintInsertionRectangle(@NotNull Graphics2D g, int x, int y, int width, int height) {
        // Insets are scaled with JBUI so they keep their size on HiDPI displays. The right and
        // bottom edges shrink by 3 and 4 scaled pixels.
        g.drawRect(x + JBUI.scale(1), y + JBUI.scale(1), width - JBUI.scale(3), height - JBUI.scale(4));
    }

    /**
     * Unbinds through deactivate, then replaces the empty-tree text with an error line and links.
     * One link shows the exception message when it has text; the other opens idea.log from the IDE
     * log folder.
     */
    @Override
    public void exceptionDuringActivating(Exception e) {
        deactivate();
        StatusText status = getEmptyText();
        status.clear();
        status.appendText(SdResourceBundle.message("ScreenLayoutDesigner.screenActivationError",new Object[0]),
                SimpleTextAttributes.ERROR_ATTRIBUTES, null);
        String msg = e.getMessage();
        if (StringUtil.isNotEmpty(msg)) {
            status.appendSecondaryText("Exception message", SimpleTextAttributes.LINK_ATTRIBUTES,
                    new ExceptionMessageAction(this, msg)
            );
            status.appendSecondaryText(" | ", SimpleTextAttributes.REGULAR_ATTRIBUTES, null);
        }
        status.appendSecondaryText("Log for details", SimpleTextAttributes.LINK_ATTRIBUTES,
                event -> {
                    File logFile = new File(PathManager.getLogPath(), "idea.log");
                    ShowFilePathAction.openFile(logFile);
                }
        );
    }

    /**
     * Shows an error balloon centred on this tree that hides on any outside click or key press.
     */
    final void notifyAtSchemePanel(@NotNull String message) {
        JBPopupFactory.getInstance()
                .createHtmlTextBalloonBuilder(message, MessageType.ERROR, null)
                .setHideOnClickOutside(true)
                .setHideOnKeyOutside(true)
                .createBalloon()
                .showInCenterOf(this);
    }

    /**
     * saveLastSelections needs both the designer, to reach the screen, and the current model, to
     * read the selection path. It must therefore run before these fields are nulled and the model
     * is dropped.
     */
    @Override
    public void deactivate() {
        clearStates();
        saveLastSelections();
        if (designer != null) {
            LayoutEditor layoutEditor = designer.getLayoutEditor();
            layoutEditor.removeListener(editorComponentSelectListener);
            layoutEditor.removeListener(editorComponentDeleteListener);
        }
        designer = null;
        inheritanceManager = null;
        target = null;
        componentProcessor = null;
        setHierarchyModel(null);
    }

    /**
     * Keyed by the descriptor's file path, the same key postInit reads. No selection, or a node
     * without a tag, stores null, which postInit treats as nothing saved.
     */
    public void saveLastSelections() {
        Screen screen = getScreen();
        if (screen == null) {
            return;
        }
        XmlFile xmlFile = screen.getDescriptor();
        if (xmlFile == null) return;
        VirtualFile file = xmlFile.getVirtualFile();
        if (file == null) return;
        String screenId = file.getPath();
        designerLastSelections.put(screenId, createSelectionInfo(getSelectionPath()));
    }

    /**
     * Returns null when path is null, when its last node is not a ComponentTreeNode, or when the
     * component owns no tag.
     */
    @Nullable
    final XmlTag getXmlTag(@Nullable TreePath path) {
        if (path == null) {
            return null;
        }
        Object node = path.getLastPathComponent();
        if (!(node instanceof ComponentTreeNode)) {
            return null;
        }
        Component component = ((ComponentTreeNode) node).getComponent();
        if (!(component instanceof XmlTagOwner)) {
            return null;
        }
        return ((XmlTagOwner) component).getWritableTag();
    }

    /**
     * Stores a smart pointer to the tag, which keeps tracking it across PSI edits, together with a
     * textual path id. SelectionInfo.isSuitable uses the pointer for tagged nodes and the path id
     * for untagged ones.
     */
    @Nullable
    private SelectionInfo createSelectionInfo(@Nullable TreePath selectionPath) {
        XmlTag tag = getXmlTag(selectionPath);
        if (tag == null) {
            return null;
        }
        SelectionInfo selectionInfo = new SelectionInfo(this);
        selectionInfo.pointer = SmartPointerManager.createPointer(tag);
        selectionInfo.path = getTreePathId(selectionPath);
        return selectionInfo;
    }

    /**
     * Joins one caption per node, from the root down, with commas. A caption equal to the
     * component's simple name gets ':' plus its index among its siblings; for example, caption X
     * at child index 1 becomes 'X:1'. Any node that is not a ComponentTreeNode, lacks a component
     * or has an empty caption makes the whole id null.
     */
    @Nullable
    final String getTreePathId(@Nullable TreePath selectionPath) {
        if (selectionPath == null) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < selectionPath.getPathCount(); i++) {
            Object node = selectionPath.getPathComponent(i);
            if (!(node instanceof ComponentTreeNode)) {
                return null;
            }
            Component component = ((ComponentTreeNode) node).getComponent();
            if (component == null) {
                return null;
            }
            ComponentTreeNode componentNode = (ComponentTreeNode) node;
            String caption = componentNode.getCaption();
            String componentSimpleName = ComponentModelMapper.getComponentSimpleName(component);
            if (Objects.equals(componentSimpleName, caption)) {
                TreeNode parent = componentNode.getParent();
                if (parent instanceof ComponentTreeNode) {
                    List<ComponentTreeNode> children = ((ComponentTreeNode) parent).getChildren();
                    int index = children.indexOf(componentNode);
                    caption += ":";
                    caption += index;
                }
            }
            if (StringUtil.isEmpty(caption)) {
                return null;
            }
            items.add(caption);
        }
        return StreamEx.of(items).joining(",");
    }

    /**
     * Acts only when both tool windows exist, are available, and share the same anchor and split
     * mode. Then a single selected row shows the object inspector, and any other count, including
     * none, shows the palette.
     */
    final void openComponentInspectorToolWindow() {
        ObjectInspectorManager objectInspectorManager = ObjectInspectorManager.getInstance(project);
        ComponentPaletteManager componentPaletteManager = ComponentPaletteManager.getInstance(project);

        ToolWindow objectInspectorToolWindow = objectInspectorManager.getToolWindow();
        ToolWindow componentPaletteToolWindow = componentPaletteManager.getToolWindow();
        if (objectInspectorToolWindow == null || componentPaletteToolWindow == null ||
                !objectInspectorToolWindow.isAvailable() || !componentPaletteToolWindow.isAvailable()) {
            return;
        }

        ToolWindowAnchor objectInspectorToolWindowAnchor = objectInspectorToolWindow.getAnchor();
        ToolWindowAnchor componentPaletteToolWindowAnchor = componentPaletteToolWindow.getAnchor();
        boolean objectInspectorInSplitMode = objectInspectorToolWindow.isSplitMode();
        boolean componentPaletteInSplitMode = componentPaletteToolWindow.isSplitMode();
        if (objectInspectorToolWindowAnchor != componentPaletteToolWindowAnchor ||
                objectInspectorInSplitMode != componentPaletteInSplitMode) {
            return;
        }

        ComponentHierarchy structure = ComponentHierarchy.getInstance(project);
        int[] rows = structure.getSelectionRows();
        if ((rows == null ? 0 : rows.length) == 1) {
            objectInspectorToolWindow.show(null);
        } else {
            componentPaletteToolWindow.show(null);
        }
    }
}
