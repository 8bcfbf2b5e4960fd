/*
 * Provides a Swing tree editor for a field group's layout, where column nodes sit under a hidden
 * root and hold field nodes, and fields may also sit directly under the root. createDecorator
 * builds a toolbar whose add, remove and move actions change the tree through the shared
 * DefaultTreeModel, while updaters disable those actions for inherited items or for selections
 * that cannot move. Drag and drop works by copy-then-delete: the transfer handler builds new nodes
 * that share the dragged nodes' model objects, inserts them at the drop point, then removes the
 * originals it finds by model identity among the selected nodes. Nodes render their id, field
 * property or a fallback caption, coloured by inheritance state.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.ui.sd.designer.dd.DefaultMutableTreeNodeTransferable;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupColumnModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupFieldModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupModel;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class FieldGroupTree extends Tree {
    /**
     * Every structural change goes through this model, so the view is notified; getModel is
     * overridden to return it with its concrete type.
     */
    final DefaultTreeModel treeModel;
    /**
     * Hidden by setRootVisible(false), so its children (columns and loose fields) appear as the
     * top-level rows.
     */
    final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

    /**
     * Optional; when null, additions happen without any notification.
     */
    AddNewNodeListener addNewNodeListener;

    public FieldGroupTree() {
        treeModel = new DefaultTreeModel(rootNode);
        setModel(treeModel);

        // Several non-adjacent nodes may be selected at once, which the move, remove and drag code
        // all handle.
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        // Scales the default row height by 1.4 with truncation, e.g. 20 becomes 28 and 17 becomes
        // 23.
        setRowHeight((int) (getRowHeight() * 1.4));
        setCellRenderer(new MyTreeCellRender());

        setDragEnabled(true);
        // ON_OR_INSERT gives both "drop onto a node" locations (child index -1) and "insert
        // between rows" locations, and importData tells them apart.
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new FieldGroupTransferHandler(this));

        setRootVisible(false);
    }

    public void setAddNewNodeListener(AddNewNodeListener addNewNodeListener) {
        this.addNewNodeListener = addNewNodeListener;
    }

    @Override
    public DefaultTreeModel getModel() {
        return treeModel;
    }

    public JPanel createDecorator() {

        String addFieldName = SdResourceBundle.message("FieldGroupFieldsEditor.addField");
        String addColumnName = SdResourceBundle.message("FieldGroupFieldsEditor.addColumn");

        // The button comparator orders buttons by name, so the two add names must be the same
        // strings passed to setAddActionName and AddColumnAction.
        return ToolbarDecorator.createDecorator(this)
                .setAddAction(button -> addNewField())
                .setAddActionName(addFieldName)
                .addExtraAction(new AddColumnAction(this, addColumnName))
                .setRemoveAction(button -> removeItem())
                .setMoveUpAction(button -> moveAction(-1))
                .setMoveDownAction(button -> moveAction(1))
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setButtonComparator(addFieldName, addColumnName, "Remove", "Up", "Down")
                .setRemoveActionUpdater(new RemoveActionButtonUpdater(this))
                .setMoveUpActionUpdater(new MoveActionUpdater(this,true))
                .setMoveDownActionUpdater(new MoveActionUpdater(this,false))
                .createPanel();
    }

    public FieldGroupTreeNode[] getSelectedNodes() {
        // Passes null as the node filter, unlike findNodeByModel which filters by model identity.
        return getSelectedNodes(FieldGroupTreeNode.class, null);
    }

    /**
     * With a multi-selection only the first selected node is returned; null when nothing is
     * selected.
     */
    public FieldGroupTreeNode getSelectedNode() {
        return StreamEx.of(getSelectedNodes(FieldGroupTreeNode.class, null))
                .findFirst()
                .orElse(null);
    }

    public Collection<FieldGroupModel> getSelectedModels() {
        return StreamEx.of(getSelectedNodes(FieldGroupTreeNode.class, null))
                .map(FieldGroupTreeNode::getModel)
                .toList();
    }

    @Nullable
    public FieldGroupModel getSelectedModel() {
        return StreamEx.of(getSelectedModels()).findFirst().orElse(null);
    }

    public DefaultMutableTreeNode getRootNode() {
        return rootNode;
    }

    /**
     * direction is -1 for up and +1 for down; there is no bounds check here, because
     * MoveActionUpdater only enables the buttons when every selected node shares one parent and
     * has a sibling on that side.
     */
    protected void moveAction(int direction) {
        // Null means nothing is selected.
        TreePath[] selectionPaths = getSelectionPaths();
        if (selectionPaths == null)
            return;

        // Moving down handles the lowest row first, and moving up handles the highest row first.
        // For example, rows 2 and 3 moving down: 3 goes to 4, then 2 goes to 3, so no selected
        // node is pushed back by another.
        // Arrays.sort for ContainerUtil.sort(T[], Comparator), which kotlin-compiler's ContainerUtil lacks
        Arrays.sort(selectionPaths, new Comparator<TreePath>() {
            public int compare(TreePath o1, TreePath o2) {
                return -direction * compare(getRowForPath(o1), getRowForPath(o2));
            }

            private int compare(int row1, int row2) {
                return Integer.compare(row1, row2);
            }
        });

        for (TreePath path : selectionPaths) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
            // The node is removed and then reinserted one slot over within the same parent. For
            // example, a node at index 2 moving down: after removal its next sibling shifts to 2,
            // and inserting at 3 places the node just after that sibling.
            int index = parentNode.getIndex(node);

            treeModel.removeNodeFromParent(node);
            treeModel.insertNodeInto(node, parentNode, index+direction);
        }

        // Removing nodes from the model can drop them from the selection; the paths are still
        // valid because each node returns under the same parent, so they are added back.
        addSelectionPaths(selectionPaths);
    }

    protected void removeItem() {
        // Inherited nodes are skipped silently. Removing a column takes its child fields with it,
        // because they stay attached to the detached node.
        for (FieldGroupTreeNode node : getSelectedNodes(FieldGroupTreeNode.class, null)) {
            if (!isInheritedNode(node))
                TreeUtil.removeLastPathComponent(this, new TreePath(node.getPath()));
        }
    }

    /**
     * Shared by remove, move and drag so that inherited items are never moved or deleted.
     */
    final boolean isInheritedNode(FieldGroupTreeNode node) {
        return ObjectPropertyHelper.isInheritedItem(node.getModel());
    }

    /**
     * With a column selected, the new field goes last in that column; with a field selected, it
     * goes right after that field in the same parent. For example, a field at index 1 puts the new
     * field at index 2.
     */
    protected void addNewField() {
        FieldGroupTreeNode selectedNode = getSelectedNode();

        FieldTreeNode newNode = new FieldTreeNode(new FieldGroupField());
        if (selectedNode != null) {
            if (selectedNode instanceof ColumnTreeNode) {
                treeModel.insertNodeInto(newNode, selectedNode, selectedNode.getChildCount());
            } else if (selectedNode instanceof FieldTreeNode) {
                MutableTreeNode parent = (MutableTreeNode) selectedNode.getParent();
                int index = parent.getIndex(selectedNode);
                if (index < parent.getChildCount())
                    index++;
                treeModel.insertNodeInto(newNode, parent, index);
            }
        } else {
            // With nothing selected, the node is appended to the last column. With
            // no columns it is appended to the root.
            boolean atLeastOneNp = false;
            // Scans from the last child backwards, so fields lying loose after the last column are
            // skipped and the field lands at the end of that column.
            for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
                TreeNode node = rootNode.getChildAt(i);
                if (node instanceof ColumnTreeNode) {
                    treeModel.insertNodeInto(newNode, (MutableTreeNode) node, node.getChildCount());
                    atLeastOneNp = true;
                    break;
                }
            }

            if (!atLeastOneNp)
                treeModel.insertNodeInto(newNode, rootNode, rootNode.getChildCount());
        }

        // The listener is called only after the node is both in the model and selected.
        setSelectionPath(new TreePath(newNode.getPath()));

        if (addNewNodeListener != null)
            addNewNodeListener.added(newNode);
    }

    /**
     * Always appends the new column at the end of the root, whatever is selected.
     */
    class AddColumnAction extends AnActionButton {
        final FieldGroupTree tree;

        public AddColumnAction(FieldGroupTree tree, String addColumn) {
            super(addColumn, AllIcons.ToolbarDecorator.AddFolder);
            this.tree = tree;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            ColumnTreeNode newNode = new ColumnTreeNode(new FieldGroupColumn());
            tree.treeModel.insertNodeInto(newNode, tree.rootNode, tree.rootNode.getChildCount());
            tree.setSelectionPath(new TreePath(newNode.getPath()));

            if (tree.addNewNodeListener != null)
                tree.addNewNodeListener.added(newNode);
        }
    }

    /**
     * Values that are not field group nodes, such as the hidden root, fall back to the default
     * rendering.
     */
    static class MyTreeCellRender extends NodeRenderer {
        @Override
        public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            if (!(value instanceof FieldGroupTreeNode)) {
                super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
                return;
            }

            append(value.toString(), getNodeColor(value));
        }

        @NotNull
        private SimpleTextAttributes getNodeColor(Object value) {
            // PARENT state draws green, MODIFIED draws yellow, and any other state, or a non-node
            // value, draws with regular attributes.
            if (value instanceof FieldGroupTreeNode) {
                FieldGroupTreeNode fieldTreeNode = (FieldGroupTreeNode) value;
                InheritanceState state = fieldTreeNode.getModel().getValueModel().getInheritanceState();
                if (state == InheritanceState.PARENT)
                    return new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, CubaColor.GREEN);
                else if (state == InheritanceState.MODIFIED)
                    return new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, CubaColor.YELLOW);
            }
            return SimpleTextAttributes.REGULAR_ATTRIBUTES;
        }
    }
    /**
     * Wraps one model object. Drag copies share that same object, and the transfer handler matches
     * nodes by this reference.
     */
    public static class FieldGroupTreeNode<Model extends FieldGroupModel> extends DefaultMutableTreeNode {
        protected Model model;

        public FieldGroupTreeNode(Model model) {
            this.model = model;
        }

        public Model getModel() {
            return model;
        }

        public ValueModel getValueModel() {
            return model.getValueModel();
        }

        public String getNoIdCaption() {
            return "field";
        }

        /**
         * Uses the id if it is not empty, then a field's property, then the type caption. For
         * example, a field with an empty id and property "name" shows "name", and a column with no
         * id shows "column".
         */
        @Override
        public String toString() {
            String id = model.getId();
            if (StringUtil.isNotEmpty(id))
                return id;

            if (model instanceof FieldGroupFieldModel && StringUtil.isNotEmpty(((FieldGroupFieldModel) model).getProperty()))
                return ((FieldGroupFieldModel) model).getProperty();

            return getNoIdCaption();
        }
    }

    public static class ColumnTreeNode extends FieldGroupTreeNode<FieldGroupColumnModel> {
        public ColumnTreeNode(FieldGroupColumnModel model) {
            super(model);
        }

        public ColumnTreeNode(FieldGroupColumn column) {
            this(new FieldGroupColumnModel(column));
        }

        @Override
        public String getNoIdCaption() {
            return "column";
        }
    }

    public static class FieldTreeNode extends FieldGroupTreeNode<FieldGroupFieldModel> {
        public FieldTreeNode(FieldGroupFieldModel model) {
            super(model);
        }

        public FieldTreeNode(FieldGroupField field) {
            this(new FieldGroupFieldModel(field));
        }
    }

    class FieldGroupTransferHandler extends TransferHandler {
        final FieldGroupTree tree;

        FieldGroupTransferHandler(FieldGroupTree tree) {
            this.tree = tree;
        }

        /**
         * Rejects a transfer that is empty, contains an inherited node, mixes columns and fields,
         * has no target row, or drops a column onto a column or a field; fields may go anywhere
         * with a target path.
         */
        @Override
        public boolean canImport(TransferSupport support) {
            if (!support.isDrop()) {
                return false;
            }

            support.setShowDropLocation(true);
            // The cast holds because this handler is only installed on a JTree.
            JTree.DropLocation dropLocation = (JTree.DropLocation)support.getDropLocation();

            FieldGroupTreeNode[] transferNodes = getNodes(support.getTransferable());
            if (transferNodes.length == 0)
                return false;

            if (StreamEx.of(transferNodes).anyMatch(tree::isInheritedNode))
                return false;

            // The class of the first node stands for the whole transfer once the mixed-type check
            // below has passed.
            Class classType = transferNodes[0].getClass();
//            all selected nodes has same type
            if (StreamEx.of(transferNodes).anyMatch(n -> n.getClass() != classType))
                return false;

            TreePath path = dropLocation.getPath();
            // A null path means the drop point is outside any row.
            if (path == null) {
                return false;
            }

            DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode)path.getLastPathComponent();
            if (targetNode instanceof ColumnTreeNode && classType == ColumnTreeNode.class)
                return false;
            if (classType == ColumnTreeNode.class && targetNode instanceof FieldTreeNode) {
                return false;
            }

            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            JTree.DropLocation dropLocation = (JTree.DropLocation)support.getDropLocation();
            // For an insert location the path is the future parent and childIndex is the slot; for
            // an "on" location the path is the node under the pointer and childIndex is -1.
            DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode)dropLocation.getPath().getLastPathComponent();

            Transferable transferable = support.getTransferable();

            List<FieldGroupTreeNode> transferNodes = new ArrayList<>(Arrays.asList(getNodes(transferable)));
            if (transferNodes.isEmpty()) {
                return false;
            }

            int childIndex = dropLocation.getChildIndex();
            FieldGroupTreeNode<?> childNode = transferNodes.get(0);

            boolean dropEndLocation = childIndex < 0;

            // By default the nodes go beside the target. For example, a field dropped onto another
            // field is appended to the end of that field's parent, since index becomes the
            // parent's child count.
            DefaultMutableTreeNode dropParent = (DefaultMutableTreeNode) targetNode.getParent();

//            try to insert into parent node if field place to column or insert column element onto tree's root element
            if ((targetNode instanceof ColumnTreeNode && childNode instanceof FieldTreeNode)
                    || targetNode == rootNode) {
                dropParent = targetNode;
            }

            int index = dropEndLocation ? dropParent.getChildCount() : childIndex;

            ColumnTreeNode lastColumn = null;
            List<FieldGroupTreeNode> removeTraansferNode = new ArrayList<>();
            // Copies are inserted first and originals removed afterwards, so childIndex, measured
            // with the originals still present, stays correct. For example, in a column A,B,C,
            // dragging A to index 3 gives A,B,C,A' and then B,C,A'.
            for (FieldGroupTreeNode transferNode : transferNodes) {
                FieldGroupTreeNode existNode = findNodeByModel(transferNode.getModel());
                // A copy whose model matches no selected node is not inserted.
                if (existNode == null)
                    continue;

                tree.treeModel.insertNodeInto(transferNode, dropParent, index);
                removeTraansferNode.add(existNode);
                // Increasing the index keeps several dropped nodes in their transfer order.
                index++;

                if (transferNode instanceof ColumnTreeNode) {
                    lastColumn = (ColumnTreeNode) transferNode;
                }
            }

            removeTraansferNode.forEach((Consumer<MutableTreeNode>)tree.treeModel::removeNodeFromParent);

            if (lastColumn != null) {
                // A freshly inserted column node is collapsed, so the last moved column is
                // expanded to show its fields.
                tree.expandPath(new TreePath(lastColumn.getPath()));
            }

            return true;
        }

        @Nullable
        private FieldGroupTreeNode findNodeByModel(FieldGroupModel columnModel) {
            FieldGroupTreeNode[] selectedNodes = tree.getSelectedNodes(FieldGroupTreeNode.class, node -> node.getModel() == columnModel);
            return selectedNodes.length == 0 ? null : selectedNodes[0];
        }

        @org.jetbrains.annotations.Nullable
        @Override
        protected Transferable createTransferable(JComponent c) {
            JTree tree = ((JTree) c);
            TreePath[] paths = tree.getSelectionPaths();
            if (paths == null) {
                return null;
            }

            List<FieldGroupTreeNode> copies = new ArrayList<>();
            // The first selected node sets the reference level. Nodes at the same level become
            // separate top-level copies, deeper nodes are added as children of the first copy, and
            // the first shallower node ends the walk.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
            FieldGroupTreeNode copy = copy(node);
            copies.add(copy);
            for (int i = 1; i < paths.length; i++) {
                DefaultMutableTreeNode next = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
//                Do not allow higher level nodes in transfer selection obtained because of change selection
                if (next.getLevel() < node.getLevel()) {
                    break;
                } else if (next.getLevel() > node.getLevel()) {
                    copy.add(copy(next));
                } else {
                    copies.add(copy(next));
                }
            }

            FieldGroupTreeNode[] nodes = copies.toArray(new FieldGroupTreeNode[0]);
            return new DefaultMutableTreeNodeTransferable(nodes);
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Only moves are offered; a drop always removes the originals.
            return MOVE;
        }

        /**
         * The new nodes share the source models, which is what findNodeByModel relies on. A column
         * copy brings along new nodes only for its field children, and any other node type throws.
         */
        private FieldGroupTreeNode copy(TreeNode node) {
            if (node instanceof FieldTreeNode) {
                return new FieldTreeNode(((FieldTreeNode) node).getModel());
            } else if (node instanceof ColumnTreeNode) {
                ColumnTreeNode copy = new ColumnTreeNode(((ColumnTreeNode) node).getModel());
                for (int i = 0; i < node.getChildCount(); i++) {
                    TreeNode ch = node.getChildAt(i);
                    if (ch instanceof FieldTreeNode) {
                        copy.add(new FieldTreeNode(((FieldTreeNode) ch).getModel()));
                    }
                }
                return copy;
            }

            throw new IllegalStateException("Incorrect tree node type: " + node.getClass());
        }

        protected FieldGroupTreeNode[] getNodes(Transferable transferable) {
            try {
                // Entries that are not field group nodes are dropped by select, so only this
                // tree's node types are imported.
                return StreamEx.of((DefaultMutableTreeNode[])transferable.getTransferData(DefaultMutableTreeNodeTransferable.DATA_FLAVOR))
                        .select(FieldGroupTreeNode.class)
                        .toArray(new FieldGroupTreeNode[0]);
            } catch (Exception e) {
                // Any failure to read the data, such as an unsupported flavor, yields an empty
                // array, which makes canImport and importData return false.
                return new FieldGroupTreeNode[0];
            }
        }
    }
    /**
     * Enables a move only when every selected node is not inherited, all share one parent, and
     * each has a sibling on the move side. For example, with A and B selected under one parent,
     * "up" is disabled because A has no previous sibling.
     */
    class MoveActionUpdater implements AnActionButtonUpdater {
        private boolean up;
        final FieldGroupTree tree;

        public MoveActionUpdater(FieldGroupTree tree , boolean up) {
            this.tree = tree;
            this.up = up;
        }

        @Override
        public boolean isEnabled(@NotNull AnActionEvent e) {
            FieldGroupTreeNode[] nodes = tree.getSelectedNodes();
            if (nodes.length == 0)
                return false;

            TreeNode parent = null;
            for (FieldGroupTreeNode node : nodes) {
                if (tree.isInheritedNode(node))
                    return false;

                // The first node's parent becomes the reference that every later node must match.
                if (parent == null)
                    parent = node.getParent();
                else {
                    if (parent != node.getParent())
                        return false;
                }

                if (up && node.getPreviousSibling() == null)
                    return false;
                else if (!up && node.getNextSibling() == null)
                    return false;
            }

            return true;
        }
    }

    /**
     * Checks only the first selected node; removeItem separately skips inherited nodes in a mixed
     * selection.
     */
    class RemoveActionButtonUpdater implements AnActionButtonUpdater {
        final FieldGroupTree tree;

        RemoveActionButtonUpdater(FieldGroupTree tree) {
            this.tree = tree;
        }

        @Override
        public boolean isEnabled(@NotNull AnActionEvent e) {
            FieldGroupTreeNode node = tree.getSelectedNode();
            return node != null && !tree.isInheritedNode(node);
        }
    }

    /**
     * Called by both add actions with the new node after it has been inserted and selected.
     */
    public interface AddNewNodeListener {
        void added(FieldGroupTreeNode node);
    }
}
