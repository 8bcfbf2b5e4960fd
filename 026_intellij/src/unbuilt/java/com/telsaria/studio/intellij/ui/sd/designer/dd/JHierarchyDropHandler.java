/*
 * Handles drag and drop inside the screen designer's component hierarchy tree. createTransferable
 * packs copies of the selected tree nodes for a move. canImport decides from the drop position and
 * the dragged component types whether a drop is allowed. importData runs the drop inside the
 * Vaadin UI of the target and leaves the tree change to the subclass's handleInternalDrop or
 * handleDropFromComponentPalette. When a hook reports true, the tree is told about the added
 * component; failures other than cancellation become an error report.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.WrapVaadinException;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.DnDUtil;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JHierarchyDropHandler extends TransferHandler {
    /**
     * The hierarchy this handler serves; importData accepts only drops whose target component is
     * this same object.
     */
    private ComponentHierarchy tree;

    public JHierarchyDropHandler(ComponentHierarchy tree) {
        this.tree = tree;
    }

    /**
     * Rejects pastes and drops with no tree path, then applies the position check. Palette nodes
     * are accepted from there, while moved components must also pass every rule in the final
     * chain, which is evaluated through UiWrapper with the drop component.
     */
    @Override
    public boolean canImport(TransferSupport support) {
        if (!support.isDrop()) {
            return false;
        }
        support.setShowDropLocation(true);

        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
        ComponentTreeNode[] draggedNodes = DefaultMutableTreeNodeTransferable.getComponentNodes(support.getTransferable());
        TreePath path = dropLocation.getPath();
        if (path == null) {
            return false;
        }
        ComponentTreeNode targetNode = (ComponentTreeNode) path.getLastPathComponent();
        Component dropComponent = targetNode.getComponent();
        // JTree reports child index -1 when the pointer is on a node rather than between its
        // children; only such drops into a component go through unsupportedMiddleDrop.
        boolean dropIntoComponent = dropLocation.getChildIndex() < 0;
        List<Component> draggedComponents = StreamEx.of((draggedNodes))
                .map(ComponentTreeNode::getComponent)
                .toList();
        if (draggedComponents.isEmpty() || dropIntoComponent && unsupportedMiddleDrop(dropComponent, draggedComponents)) {
            return false;
        }

        // A palette entry anywhere among the dragged nodes accepts the drop without the family and
        // inheritance checks.
        if (StreamEx.of(draggedNodes).anyMatch(node -> node != null && node.isNewFromPalette())) {
            return true;
        }

        return UiWrapper.computeComponent(dropComponent, () ->
                checkDropItItself(support, path)
                        && isDraggedComponentsNotInherited(draggedComponents)
                        && !isDraggedHardPositionComponent(draggedComponents)
                        && !isNoGuiComponentLeavesFamily(dropComponent, draggedComponents)
                        && !isGuiComponentLeavesFamily(dropComponent, draggedComponents)
                        && !isDsComponentLeavesFamily(dropComponent, draggedComponents)
        );
    }

    /**
     * True when at least one datasource is dragged and the target has neither a DsContext nor a
     * Data ancestor, as found by ModelHelper.findParentComponent.
     */
    private boolean isDsComponentLeavesFamily(Component dropComponent, List<Component> draggedComponents) {
        boolean noDsDragged = StreamEx.of(draggedComponents)
                .noneMatch(com -> com instanceof AbstractDataDatasource);
        if (noDsDragged) {
            return false;
        }
        DsContext dsContext = ModelHelper.findParentComponent(dropComponent, DsContext.class);
        Data data = ModelHelper.findParentComponent(dropComponent, Data.class);
        return dsContext == null && data == null;
    }

    /**
     * Returns false for a drop of only Action components under an ActionsHolder. It also returns
     * false for a target that is not a Layout and has no GuiComponent or Layout ancestor.
     * Otherwise, any dragged NoGuiComponent makes it true.
     */
    private boolean isNoGuiComponentLeavesFamily(Component dropComponent, List<Component> draggedComponents) {
        GuiComponent.ActionsHolder actionsHolder = ModelHelper.findParentComponent(dropComponent, GuiComponent.ActionsHolder.class);
        boolean allActions = StreamEx.of(draggedComponents)
                .allMatch(com -> com instanceof Action);
        if (actionsHolder != null && allActions) {
            return false;
        }

        GuiComponent parentCUbaComponent = ModelHelper.findParentComponent(dropComponent, GuiComponent.class);
        Layout parentLayout = ModelHelper.findParentComponent(dropComponent, Layout.class);
        if (parentCUbaComponent == null && parentLayout == null && !(dropComponent instanceof Layout)) {
            return false;
        }

        return StreamEx.of(draggedComponents)
                .anyMatch(com -> com instanceof NoGuiComponent);
    }

    /**
     * Dragging any Layout, DialogMode, Data, DsContext, Timer or Actions component blocks the
     * whole move, whatever the target.
     */
    private boolean isDraggedHardPositionComponent(List<Component> draggedComponents) {
        return StreamEx.of(draggedComponents)
                .anyMatch(com -> com instanceof Layout
                        || com instanceof DialogMode
                        || com instanceof Data
                        || com instanceof DsContext
                        || com instanceof Timer
                        || com instanceof Actions
                );
    }

    /**
     * True when the target lies under a NoGuiComponent or is the RootWindow and at least one
     * GuiComponent is dragged.
     */
    private boolean isGuiComponentLeavesFamily(Component dropComponent, List<Component> draggedComponents) {
        boolean dropIsGuiComponent = ModelHelper.findParentComponent(dropComponent, NoGuiComponent.class) != null
                || dropComponent instanceof RootWindow;
        if (!dropIsGuiComponent) {
            return false;
        }
        return StreamEx.of(draggedComponents)
                .anyMatch(com -> com instanceof GuiComponent);
    }

    /**
     * True only when ComponentHelper.containsStyleName reports false for every dragged component
     * with the "inherited" and "modified" style names.
     */
    private boolean isDraggedComponentsNotInherited(List<Component> draggedComponents) {
        return StreamEx.of(draggedComponents)
                .noneMatch(com -> ComponentHelper.containsStyleName(com, "inherited", "modified"));
    }

    /**
     * Applies only to drops onto a node. The drop is refused for a GridLayout target, for a target
     * that does not allow children, and for a FormColumn target when a FormColumn is among the
     * dragged components.
     */
    private boolean unsupportedMiddleDrop(Component dropComponent, List<Component> draggedComponents) {
        if (dropComponent instanceof GridLayout || !ComponentHierarchy.areChildrenAllowed(dropComponent)) {
            return true;
        }

        boolean isDraggedColumns = StreamEx.of(draggedComponents)
                .anyMatch(com -> com instanceof FormColumn);

        if (isDraggedColumns && dropComponent instanceof FormColumn) {
            return true;
        }

        return false;
    }

    /**
     * Refuses a drop onto a row that is itself selected, and refuses when nothing is selected.
     * Example: with rows 2 and 5 selected, dropping on row 5 gives false and on row 3 gives true.
     */
    private boolean checkDropItItself(TransferSupport support, TreePath path) {
        JTree tree = (JTree) support.getComponent();

        int dropRow = tree.getRowForPath(path);
        int[] selRows = tree.getSelectionRows();

        if (selRows == null) {
            return false;
        }

        for (int row : selRows) {
            if (row == dropRow) {
                return false;
            }
        }
        return true;
    }

    private boolean isComponentPalette(ComponentTreeNode[] componentTreeNodes) {
        return StreamEx.of(componentTreeNodes).anyMatch(node -> node != null && node.isNewFromPalette());
    }

    /**
     * Refuses non-drop transfers and drops aimed at another component. Returns true once a drop
     * was attempted, even when it ended in an error report.
     */
    @Override
    public boolean importData(TransferSupport support) {
        if (support.getComponent() != tree || !support.isDrop()) {
            return false;
        }

        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
        DefaultMutableTreeNode dropRoot = (DefaultMutableTreeNode) dropLocation.getPath().getLastPathComponent();

        Transferable transferable = support.getTransferable();
        List<ComponentTreeNode> draggedNodes = new ArrayList<>(Arrays.asList(DefaultMutableTreeNodeTransferable.getComponentNodes(transferable)));

        if (draggedNodes.isEmpty()) {
            return false;
        }

        // From the palette, only the first dragged node is inserted, at the drop child index (-1
        // for a drop onto the node).
        boolean fromComponentPalette = draggedNodes.stream().anyMatch(node -> node != null && node.isNewFromPalette());

        ComponentTreeNode parentNode = (ComponentTreeNode) dropRoot;

        // The Vaadin UI comes from the parent of the target component, and both hooks run inside
        // it through UiWrapper.compute.
        Component parentComponentContainer = ModelHelper.getParent(parentNode.getComponent());
        UI vaadinUI = parentComponentContainer.getUI();
        try {
            boolean needChangeSelection = UiWrapper.compute(vaadinUI, () -> {
                if (fromComponentPalette) {
                    ComponentTreeNode component = draggedNodes.get(0);
                    Component paletteComponent = component.getComponent();
                    if (paletteComponent == null) {
                        return false;
                    }
                    return handleDropFromComponentPalette(parentNode, paletteComponent, dropLocation.getChildIndex());
                }

                return handleInternalDrop(support, dropRoot, draggedNodes);
            });
            // A true result from the hook makes the tree handle the drop target node as having
            // received a component.
            if (needChangeSelection) {
                tree.postAddedComponent(parentNode);
            }
        } catch (ProcessCanceledException pcE) {
            throw pcE;
        } catch (Exception e) {
            // Any other failure is wrapped with the Vaadin UI and reported as an error for the
            // tree's project.
            CubaNotificationsManager.errorReport("Exception when add component", WrapVaadinException.create(vaadinUI, e), tree.getProject());
        }
        return true;
    }

    /**
     * Subclass hook for moving existing nodes; its result decides whether postAddedComponent runs.
     */
    protected abstract boolean handleInternalDrop(TransferSupport support, DefaultMutableTreeNode dropRoot, List<ComponentTreeNode> draggedNodes);

    protected abstract boolean handleDropFromComponentPalette(ComponentTreeNode parentNode, @NotNull Component paletteComponent, int index);

    /**
     * Builds the transfer from the current selection, or returns null when there is none. The
     * first selected path is the anchor. Later paths deeper than it are copied as children of the
     * anchor copy, and paths at its level become extra top-level entries. The first shallower path
     * stops the scan. Example: selection levels 2, 3, 2, 1 give two entries, the anchor holding
     * the level 3 copy.
     */
    @Nullable
    @Override
    protected Transferable createTransferable(JComponent jComponent) {
        JTree tree = (JTree) jComponent;

        TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths != null) {
            List<ComponentTreeNode> parents = new ArrayList<>();
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectionPaths[0].getLastPathComponent();
            ComponentTreeNode copy = copy(treeNode);
            parents.add(copy);
            for (int i = 1; i < selectionPaths.length; i++) {
                DefaultMutableTreeNode nextNode = (DefaultMutableTreeNode) selectionPaths[i].getLastPathComponent();
                if (nextNode.getLevel() < treeNode.getLevel()) {
                    break;
                }
                if (nextNode.getLevel() > treeNode.getLevel()) {
                    copy.add(copy(nextNode));
                } else {
                    parents.add(copy(nextNode));
                }
            }

            DnDUtil.initTransferableImage(this, copy);

            return new DefaultMutableTreeNodeTransferable(parents.toArray(new ComponentTreeNode[0]));
        }
        return null;
    }

    /**
     * Only moves are offered, so copy and link drags never start.
     */
    @Override
    public int getSourceActions(JComponent component) {
        return MOVE;
    }

    /**
     * Copies through the ComponentTreeNode copy constructor; any other node type raises
     * IllegalStateException.
     */
    private ComponentTreeNode copy(TreeNode child) {
        if (child instanceof ComponentTreeNode) {
            return new ComponentTreeNode((ComponentTreeNode) child);
        } else {
            throw new IllegalStateException("Incorrect tree node type: " + child.getClass());
        }
    }
}
