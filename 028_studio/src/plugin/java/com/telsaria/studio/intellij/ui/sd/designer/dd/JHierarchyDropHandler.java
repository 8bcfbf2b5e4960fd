/*
 * Swing TransferHandler for the component hierarchy tree: it exports the selected nodes as copies
 * and accepts drops back onto that tree. canImport vets each drop in order: structural checks
 * first, then an early accept for palette items, then the rules on inherited, fixed-position,
 * non-visual, visual and datasource components, run for the drop component through UiWrapper.
 * importData separates palette drops from internal ones and hands the model change to the two
 * abstract methods. It then tells the tree the screen changed and, for screens that extend
 * another, refreshes the inheritance state.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.util.UiWrapper;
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
     * This is the only component whose drops importData accepts. It also supplies the project for
     * error notifications and receives the change callbacks after a successful drop.
     */
    private ComponentHierarchy tree;

    public JHierarchyDropHandler(ComponentHierarchy tree) {
        this.tree = tree;
    }

    public boolean canImport(TransferSupport support) {
        if (!support.isDrop()) {
            return false;
        }
        support.setShowDropLocation(true);
        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
        ComponentTreeNode[] dragItems = DefaultMutableTreeNodeTransferable.getComponentNodes(support.getTransferable());


        TreePath treePath = dropLocation.getPath();
        if (treePath == null) {
            return false;
        }
        ComponentTreeNode node = ((ComponentTreeNode) treePath
                .getLastPathComponent());

        Component dropComponent = node.getComponent();
        // A negative child index means the drop lands on the node itself rather than between its
        // children, and only then does the middle-drop rule apply.
        boolean dropOn = dropLocation.getChildIndex() < 0;
        List<Component> dragComponents = StreamEx.of(dragItems).map(ComponentTreeNode::getComponent).toList();

        if (dropOn
                && unsupportedMiddleDrop(dropComponent, dragComponents)) {
            return false;
        }

        // Components new from the palette skip every remaining rule, including the self-drop and
        // family checks.
        if (StreamEx.of(dragItems).anyMatch(item -> item != null && item.isNewFromPalette())) {
            return true;
        }

        // All six conditions must hold, and evaluation stops at the first one that fails, starting
        // with the self-drop check.
        return UiWrapper.computeComponent(dropComponent, () -> {
            return checkDropItItself(support, treePath)
                    && isDraggedComponentsNotInherited(dragComponents)
                    && !isDraggedHardPositionComponent(dragComponents)
                    && !isNoGuiComponentLeavesFamily(dropComponent, dragComponents)
                    && !isGuiComponentLeavesFamily(dropComponent, dragComponents)
                    && !isDsComponentLeavesFamily(dropComponent, dragComponents);
        });
    }

    /**
     * True when any dragged component is a datasource and findParentComponent finds neither a
     * DsContext nor a Data for the drop component, so datasources cannot be dropped outside those
     * sections.
     */
    private boolean isDsComponentLeavesFamily(Component dropComponent,
                                              List<Component> dragComponents) {
        // check if one dragged component is DS component
        if (StreamEx.of(dragComponents)
                .noneMatch(comp -> comp instanceof AbstractDataDatasource)) {
            return false;
        }
        return (ModelHelper.findParentComponent(dropComponent, DsContext.class) == null
                && ModelHelper.findParentComponent(dropComponent, Data.class) == null);
    }

    private boolean isNoGuiComponentLeavesFamily(Component dropComponent,
                                                 List<Component> dragComponents) {
        // The target counts as part of the visual tree when it has a GuiComponent or Layout parent
        // or is a Layout itself. There, any non-visual dragged component rejects the drop.
        if (ModelHelper.findParentComponent(dropComponent, GuiComponent.class) != null
                || ModelHelper.findParentComponent(dropComponent, Layout.class) != null
                || dropComponent instanceof Layout) {
            return StreamEx.of(dragComponents)
                    .anyMatch(comp -> comp instanceof NoGuiComponent);
        }
        return false;
    }

    /**
     * One matching component among the dragged ones is enough to reject the whole drop.
     */
    private boolean isDraggedHardPositionComponent(List<Component> dragComponents) {
        // check if one dragged component is layout
        // or component which can't be nested
        // so place must be restricted by tree itself
        return StreamEx.of(dragComponents)
                .anyMatch(comp -> comp instanceof Layout
                        || comp instanceof DialogMode
                        || comp instanceof Data
                        || comp instanceof DsContext
                        || comp instanceof Timer
                        || comp instanceof Actions);

    }

    private boolean isGuiComponentLeavesFamily(Component dropComponent,
                                               List<Component> dragComponents) {
        // This mirrors the non-visual rule: on the root window, or below a NoGuiComponent, any
        // visual dragged component rejects the drop.
        if (dropComponent instanceof RootWindow
                || ModelHelper.findParentComponent(dropComponent, NoGuiComponent.class) != null) {
            return StreamEx.of(dragComponents)
                    .anyMatch(comp -> comp instanceof GuiComponent);
        }
        return false;
    }

    /**
     * A component carrying either the inherited or the modified style name cannot be moved, and
     * one such component blocks the whole drop.
     */
    private boolean isDraggedComponentsNotInherited(List<Component> dragComponents) {
        return StreamEx.of(dragComponents)
                .noneMatch(component -> ComponentHelper.containsStyleName(component,
                        new String[]{"inherited", "modified"}));
    }

    /**
     * True for a drop onto a GridLayout, onto a component that allows no children, or of a
     * FormColumn onto another FormColumn.
     */
    private boolean unsupportedMiddleDrop(Component dropComponent, List<Component> dragComponents) {

        if (dropComponent instanceof GridLayout
                || !ComponentHierarchy.areChildrenAllowed(dropComponent)) {
            return true;
        }
        return StreamEx.of(dragComponents).anyMatch(comp -> comp instanceof FormColumn)
                && dropComponent instanceof FormColumn;
    }

    /**
     * Rejects a drop onto a row that is itself selected, meaning onto one of the dragged nodes. It
     * also rejects when nothing is selected.
     */
    private boolean checkDropItItself(TransferSupport support, TreePath treePath) {
        JTree targetTree = (JTree) support.getComponent();
        int dropRow = targetTree.getRowForPath(treePath);
        int[] selectedRows = targetTree.getSelectionRows();
        if (selectedRows == null)
            return false;
        for (int row : selectedRows) {
            if (row == dropRow) {
                return false;
            }
        }
        return true;
    }

    private boolean isComponentPalette(ComponentTreeNode[] dragItems) {
        return StreamEx.of(dragItems).anyMatch(item -> item != null && item.isNewFromPalette());
    }

    public boolean importData(final TransferSupport support) {
        // Drops from any other component are refused before the payload is read.
        if (support.getComponent() != tree) {
            return false;
        }

        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
        TreePath dest = dropLocation.getPath();

        DefaultMutableTreeNode target = (DefaultMutableTreeNode) dest
                .getLastPathComponent();


        Transferable transferable = support.getTransferable();

        // The nodes are copied into a mutable list. An empty list, as from an unreadable payload,
        // ends the import with false.
        List<ComponentTreeNode> data = new ArrayList<>(Arrays.asList(DefaultMutableTreeNodeTransferable.getComponentNodes(transferable)));
        if (data.isEmpty()) {
            return false;
        }

        boolean hasPaletteComponents = data.stream().anyMatch(item -> item != null && item.isNewFromPalette());

        // The UI that runs the model change comes from ModelHelper.getParent of the target's
        // component.
        Component rootWindow = ModelHelper.getParent(((ComponentTreeNode) target).getComponent());
        UI ui = rootWindow.getUI();

        try {
            boolean result;
            result = UiWrapper.compute(ui, () -> {

                //dnd from palette
                if (hasPaletteComponents) {
                    // A palette drop uses only the first dragged node, and a null component there
                    // makes the result false.
                    Component paletteComponent = data.get(0).getComponent();
                    return paletteComponent != null && handleDropFromComponentPalette(support, (ComponentTreeNode) target, paletteComponent);
                } else {
                    return handleInternalDrop(support, target, data);
                }
            });

            // The screen-changed notice and the inheritance refresh run only when the delegate
            // reports success.
            if (result) {
                tree.screenChanged();
                if (tree.getTools().isScreenExtends()) {
                    UiWrapper.runComponent(((ComponentTreeNode) target).getComponent(),
                            () -> tree.getInheritanceManager().updateInheritanceState(tree.getTools().getAncestorModel(), tree.getTools().getRootComponent()));
                }
            }
        } catch (Exception ex) {
            // A failure is shown as an error notification and not rethrown, and the method then
            // returns true as it does after a success.
            CubaNotificationsManager.error("Exception when add component", ex, tree.getProject());
        }


        return true;
    }

    /**
     * Defensively copies the selected nodes to a DefaultMutableTreeNodeTransferable object.
     *
     * @param c The JComponent to return a Transferable for.
     */
    protected @Nullable
    Transferable createTransferable(JComponent c) {
        // With no selection the method returns null, so no drag starts.
        TreePath[] paths = ((JTree) c).getSelectionPaths();
        if (paths != null) {
            List<ComponentTreeNode> copies = new ArrayList<>();
            // The first selected path is the anchor: its level decides where each later node goes,
            // and its copy supplies the drag image.
            ComponentTreeNode rootNode = copy((DefaultMutableTreeNode) paths[0].getLastPathComponent());
            copies.add(rootNode);
            for (int i = 1; i < paths.length; i++) {
                DefaultMutableTreeNode next = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
                // A later node shallower than the anchor stops the scan, so that node and all
                // after it are left out. Nodes at the anchor's level become separate entries in
                // the array.
                if (next.getLevel() < ((DefaultMutableTreeNode) paths[0].getLastPathComponent()).getLevel()) {
                    break;
                } else if (next.getLevel() > ((DefaultMutableTreeNode) paths[0].getLastPathComponent()).getLevel()) {
                    // deeper nodes are attached as children of the first copied node
                    rootNode.add(copy(next));
                } else {
                    copies.add(copy(next));
                }
            }
            DnDUtil.initTransferableImage(this, rootNode);
            return new DefaultMutableTreeNodeTransferable(copies.toArray(new ComponentTreeNode[0]));
        }
        return null;
    }

    /**
     * This is the only action supported.
     *
     * @param c The JComponent to check
     * @return The return value of <strong>MOVE</strong>
     */
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    /**
     * Only a ComponentTreeNode can be copied, through its copy constructor. Any other node type
     * throws IllegalStateException, which stops the transferable from being built.
     */
    private ComponentTreeNode copy(TreeNode node) {
        if (node instanceof ComponentTreeNode) {
            return new ComponentTreeNode((ComponentTreeNode) node);
        } else {
            throw new IllegalStateException("Incorrect tree node type: " + node.getClass());
        }
    }

    /**
     * Called inside UiWrapper.compute with the non-palette nodes read from the transfer. Its
     * return value decides whether the screen-changed callbacks run.
     */
    protected abstract boolean handleInternalDrop(TransferSupport support, DefaultMutableTreeNode target, List<ComponentTreeNode> sources);

    /**
     * Receives the component of the first dragged node, already checked to be non-null, and the
     * target node cast to ComponentTreeNode.
     */
    protected abstract boolean handleDropFromComponentPalette(TransferSupport support, ComponentTreeNode target, @NotNull Component creator);
}
