/*
 * Moves field-group tree nodes by drag and drop, allowing only the MOVE action. On drag start,
 * createTransferable copies the selected columns and fields into fresh nodes that share the same
 * models. canImport accepts a drop only if the payload has nodes of one class, none of them
 * inherited, landing where the placement rules allow. importData inserts the copies, finds each
 * original by model among the selected nodes, and removes the originals once every copy is in. It
 * then expands the last column moved.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.intellij.ui.sd.designer.dd.DefaultMutableTreeNodeTransferable;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupModel;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

class FieldGroupTransferHandler extends TransferHandler {

    /**
     * Tree this handler serves; its treeModel is changed directly on import and its selection is
     * used to find the source nodes.
     */
    final FieldGroupTree tree;

    FieldGroupTransferHandler(FieldGroupTree tree) {
        this.tree = tree;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Plain paste and clipboard transfers are refused; only drag-and-drop is handled.
        if (!support.isDrop()) {
            return false;
        }
        support.setShowDropLocation(true);
        JTree.DropLocation dropLocation =
                (JTree.DropLocation) support.getDropLocation();

        // Nodes being transferred
        FieldGroupTree.FieldGroupTreeNode[] nodes = getNodes(support.getTransferable());
        if (nodes.length == 0) {
            return false;
        }

        // Inherited nodes cannot be moved, so one inherited node in the payload rejects the whole
        // drop.
        if (StreamEx.of(nodes).anyMatch(tree::isInheritedNode)) {
            return false;
        }

        Class<? extends FieldGroupTree.FieldGroupTreeNode> transferredNodeClass = nodes[0].getClass();

        // A mixed payload of columns and fields is rejected, so the check below can reason from
        // the first node's class alone.
        if (StreamEx.of(nodes).anyMatch(node -> node.getClass() != transferredNodeClass)) {
            return false;
        }

        // Do not allow a non-leaf be
        // a child of a leaf.

        TreePath dest = dropLocation.getPath();
        if (dest == null) {
            return false;
        }

        DefaultMutableTreeNode target = (DefaultMutableTreeNode) dest.getLastPathComponent();
        if (target instanceof FieldGroupTree.ColumnTreeNode && transferredNodeClass == FieldGroupTree.ColumnTreeNode.class) {
            return false;
        }

        // With the column-on-column case already rejected, this rejects a column dropped onto a
        // field and accepts everything else, so fields may land on fields, columns or the root.
        return transferredNodeClass != FieldGroupTree.ColumnTreeNode.class || !(target instanceof FieldGroupTree.FieldTreeNode);

    }

    @Override
    public boolean importData(TransferSupport support) {
        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
        DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode) dropLocation.getPath().getLastPathComponent();
        Transferable transferable = support.getTransferable();

        final List<FieldGroupTree.FieldGroupTreeNode> transferredNodes = new ArrayList<>(Arrays.asList(getNodes(transferable)));
        if (transferredNodes.isEmpty()) {
            return false;
        }

        int index = dropLocation.getChildIndex();

        FieldGroupTree.FieldGroupTreeNode node = transferredNodes.get(0);
        // A negative child index means the drop is on a node rather than between nodes, so the
        // nodes are appended at the end of the parent.
        final boolean appendToEnd = index < 0;
        // By default the nodes become siblings of the target; a field dropped on a column, or
        // anything dropped on the root, goes inside the target instead.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) targetNode.getParent();
        if ((targetNode instanceof FieldGroupTree.ColumnTreeNode && node instanceof FieldGroupTree.FieldTreeNode)
            || targetNode == tree.rootNode) {
            parent = targetNode;
        }

        if (appendToEnd) {
            index = parent.getChildCount();
        }

        FieldGroupTree.ColumnTreeNode nodeToExpand = null;

        List<FieldGroupTree.FieldGroupTreeNode> nodesToRemove = new ArrayList<>();

        for (FieldGroupTree.FieldGroupTreeNode transferredNode : transferredNodes) {
            // A copy is inserted only if its original is still among the selected nodes; otherwise
            // it is skipped.
            FieldGroupTree.FieldGroupTreeNode sourceNode = findNodeByModel(transferredNode.getModel());
            if (sourceNode != null) {
                tree.treeModel.insertNodeInto(transferredNode, parent, index);

                nodesToRemove.add(sourceNode);
                // Advancing the index keeps several moved nodes in their drag order, e.g. two
                // fields dropped at index 2 land at 2 and 3.
                index++;

                if (transferredNode instanceof FieldGroupTree.ColumnTreeNode) {
                    nodeToExpand = (FieldGroupTree.ColumnTreeNode) transferredNode;
                }
            }
        }

        // Originals are removed only after all copies are in, so the running index above is
        // counted against the parent before anything is removed from the tree.
        nodesToRemove.forEach(tree.treeModel::removeNodeFromParent);

        if (nodeToExpand != null) {
            // Only the last column moved is expanded, since nodeToExpand is overwritten on each
            // column.
            tree.expandPath(new TreePath(nodeToExpand.getPath()));
        }

        return true;
    }

    @Nullable
    private FieldGroupTree.FieldGroupTreeNode findNodeByModel(FieldGroupModel model) {
        // Models are compared by identity, and the first matching selected node wins.
        FieldGroupTree.FieldGroupTreeNode[] nodes = tree.getSelectedNodes(FieldGroupTree.FieldGroupTreeNode.class, given -> given.getModel() == model);
        return nodes.length == 0 ? null : nodes[0];
    }

    @org.jetbrains.annotations.Nullable
    @Override
    protected Transferable createTransferable(JComponent c) {

        JTree tree = (JTree) c;

        TreePath[] selectionPaths = tree.getSelectionPaths();
        // No selection means there is nothing to drag, and returning null starts no transfer.
        if (selectionPaths == null) {
            return null;
        }
        List<FieldGroupTree.FieldGroupTreeNode> copies = new ArrayList<>();
        // The first selected path is the anchor. Deeper paths are skipped when the anchor is a
        // column, since its copy already holds its fields, paths at the same level become separate
        // copies, and the first shallower path ends the loop.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectionPaths[0].getLastPathComponent();
        FieldGroupTree.FieldGroupTreeNode newNode = copy(treeNode);
        copies.add(newNode);
        for (int i = 1; i < selectionPaths.length; i++) {
            DefaultMutableTreeNode next = (DefaultMutableTreeNode) selectionPaths[i].getLastPathComponent();

            if (next.getLevel() < treeNode.getLevel()) {
                break;
            } else if (next.getLevel() > treeNode.getLevel()) {
                // child: a column copy already holds all of its fields
                if (!(newNode instanceof FieldGroupTree.ColumnTreeNode)) {
                    newNode.add(copy(next));
                }
            } else {
                copies.add(copy(next));
            }
        }

        DefaultMutableTreeNode[] nodes = copies.toArray(new FieldGroupTree.FieldGroupTreeNode[0]);

        return new DefaultMutableTreeNodeTransferable(nodes);
    }

    @Override
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    /**
     * Makes a detached node that shares the original's model; a column copy also gets fresh copies
     * of its field children, and any other child type is dropped.
     */
    private FieldGroupTree.FieldGroupTreeNode copy(TreeNode node) {
        if (node instanceof FieldGroupTree.FieldTreeNode) {
            return new FieldGroupTree.FieldTreeNode(((FieldGroupTree.FieldTreeNode) node).getModel());

        } else if (node instanceof FieldGroupTree.ColumnTreeNode) {
            FieldGroupTree.ColumnTreeNode columnTreeNode = new FieldGroupTree.ColumnTreeNode(((FieldGroupTree.ColumnTreeNode) node).getModel());
            for (int i = 0; i < node.getChildCount(); i++) {
                TreeNode child = node.getChildAt(i);
                if (child instanceof FieldGroupTree.FieldTreeNode) {
                    columnTreeNode.add(new FieldGroupTree.FieldTreeNode(((FieldGroupTree.FieldTreeNode) child).getModel()));
                }
            }
            return columnTreeNode;
        } else {
            // Only field and column nodes can be dragged; any other node type reaches here.
            throw new IllegalStateException("Incorrect tree node type: " + node.getClass());
        }
    }

    /**
     * Keeps only field-group nodes from the payload; any failure to read the data gives an empty
     * array, which canImport and importData both treat as a rejected drop.
     */
    protected FieldGroupTree.FieldGroupTreeNode[] getNodes(Transferable transferable) {
        try {
            DefaultMutableTreeNode[] nodes = (DefaultMutableTreeNode[])
                    transferable.getTransferData(DefaultMutableTreeNodeTransferable.DATA_FLAVOR);

            return StreamEx.of(nodes).select(FieldGroupTree.FieldGroupTreeNode.class)
                    .toArray(new FieldGroupTree.FieldGroupTreeNode[0]);
        } catch (Exception e) {
            return new FieldGroupTree.FieldGroupTreeNode[0];
        }
    }
}
