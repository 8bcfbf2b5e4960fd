/*
 * Shows a modal dialog with a tree of view attributes and passes the dotted paths of the chosen
 * ones to the subclass's commit. createCenterPanel builds the tree through the recursive initTree,
 * which reads child properties from getAllProperties. A selection listener enables OK only when a
 * node is selected and its path is not already used by a column of the table. doOKAction reads the
 * selected paths, closes the dialog, then calls commit. Subclasses must supply commit and can
 * override filterViewProperty and findSelectNode.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.dd.RequiredComponentPropertiesDialog;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.FileStructurePopup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.tree.TreeUtil;
import com.vaadin.ui.Component;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BrowseAttributeDialog extends RequiredComponentPropertiesDialog {

    /**
     * initTree returns at once when deep exceeds this, so the calls for deep 0 through 5 each add
     * a level, giving at most six levels of attribute nodes under the root.
     */
    public static final int MAX_ATTR_DEEP_LEVEL = 5;

    @Nullable
    private View view;

    public AbstractTable table;

    protected Tree tree;
    /**
     * Ids or properties of the table's columns, collected once at construction; an empty set when
     * there is no table, so then no path is blocked.
     */
    protected final Set<String> existColumns;

    public BrowseAttributeDialog(@Nullable View view, Project project, AbstractTable table) {
        super(project);
        this.view = view;
        this.table = table;
        if (table != null) {
            existColumns = StreamEx.of(table.getAllColumns())
                    .map(TableColumn::getIdOrProperty)
                    .collect(Collectors.toSet());
        } else {
            existColumns = Collections.emptySet();
        }

        setTitle(SdResourceBundle.message("BrowseAttributeDialog.title"));
        setResizable(false);
    }

    @Override
    public boolean activateAndShow(@NotNull Component layout, @NotNull Component component) {
        // Both arguments are ignored; the result is true only when the dialog closes through OK.
        return showAndGet();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        tree = new Tree();
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The cast truncates, so a row height of 20 becomes 28.
        tree.setRowHeight((int) (tree.getRowHeight() * 1.4));
        tree.setCellRenderer(new MyTreeCellRender());
        tree.setRootVisible(false);
        // OK is disabled when a selected dotted path matches an existing column; for example, if a
        // column already uses "customer.name", selecting that node greys out OK.
        tree.addTreeSelectionListener(e ->
                getOKAction().setEnabled(tree.getSelectionCount() > 0 &&
                        getSelectedPaths().stream().noneMatch(existColumns::contains)));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // A left double-click goes through the same enabled check, so double-clicking an
                // attribute that is already a column does nothing.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    final TreePath path = tree.getSelectionPath();
                    if (path != null && getOKAction().isEnabled()) {
                        doOKAction();
                    }
                }
            }
        });
        initTree(rootNode);
        TreeUtil.expand(tree, 2);

        // Setting the initial selection fires the selection listener above, so OK starts in the
        // right state.
        DefaultMutableTreeNode selectedNode = findSelectNode(rootNode);
        if (selectedNode != null) {
            TreePath selectionPath = new TreePath(selectedNode.getPath());
            tree.setSelectionPath(selectionPath);
            internalScroll(selectionPath);
        }

        // Speed search matches nodes by the text FileStructurePopup gives for each node's user
        // object; a node without one gives null.
        new TreeSpeedSearch(tree, path -> {
            Object userObject = TreeUtil.getLastUserObject(path);
            return userObject != null ? FileStructurePopup.getSpeedSearchText(userObject) : null;
        });

        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(tree)
                .addExtraAction(new ExpandAllAction())
                .addExtraAction(new CollapseAllAction());
        JPanel panel = decorator.createPanel();
        // A fixed size is needed because the constructor makes the dialog non-resizable.
        panel.setPreferredSize(new Dimension(250, 300));
        return panel;
    }

    private void internalScroll(@NotNull TreePath path) {
        // getRowForPath gives -1 when the path is not visible, for example under a collapsed
        // parent, and then no scroll happens.
        int row = tree.getRowForPath(path);
        if (row != -1) {
            TreeUtil.showRowCentered(tree, row, true);
        }
    }

    @Nullable
    protected DefaultMutableTreeNode findSelectNode(@NotNull DefaultMutableTreeNode rootNode) {
        // By default this picks the first top-level node, or null when the tree is empty, in which
        // case nothing is selected.
        return rootNode.getChildCount() == 0 ? null : ((DefaultMutableTreeNode) rootNode.getChildAt(0));
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> infos = new ArrayList<>(super.doValidateAll());

        // A validation error is added when no attribute node is selected; errors from the
        // superclass are kept.
        StringNode[] stringNodes = tree.getSelectedNodes(StringNode.class, null);
        if (stringNodes.length == 0) {
            infos.add(new ValidationInfo(
                    SdResourceBundle.message("BrowseAttributeDialog.selectOneAttr"), tree));
        }
        return infos;
    }

    @Override
    protected void doOKAction() {
        // The double-click handler also calls this method, so the enabled check is repeated here.
        if (!getOKAction().isEnabled()) {
            return;
        }
        // The paths are read while the tree still has its selection; commit runs only after the
        // dialog has closed.
        List<String> selectedPaths = getSelectedPaths();
        close(DialogWrapper.OK_EXIT_CODE);
        commit(selectedPaths);
    }

    @NotNull
    private List<String> getSelectedPaths() {
        StringNode[] stringNodes = tree.getSelectedNodes(StringNode.class, null);
        List<String> properties = new ArrayList<>();
        for (StringNode stringNode : stringNodes) {
            // The root node is not a StringNode, so it is left out of the join: root → "customer"
            // → "name" gives "customer.name". With single selection the list has at most one
            // entry.
            properties.add(StreamEx.of(stringNode.getPath())
                    .select(StringNode.class)
                    .map(StringNode::getPresentation)
                    .collect(Collectors.joining(".")));
        }
        return properties;
    }

    protected abstract void commit(List<String> selectedPaths);

    protected void initTree(DefaultMutableTreeNode rootNode) {
        // Old children are cleared so that rebuilding does not duplicate nodes.
        rootNode.removeAllChildren();
        initTree(rootNode, null, 0);
    }

    protected void initTree(DefaultMutableTreeNode parentNode,
                            @Nullable View.Property currentProperty, int deep) {
        if (deep > MAX_ATTR_DEEP_LEVEL) {
            return;
        }
        List<View.Property> properties = getAllProperties(currentProperty);
        // attributes of collections are not expanded
        if (currentProperty != null && currentProperty.isCollection()) {
            return;
        }
        for (View.Property property : properties) {
            StringNode childNode;
            // Each PropertyModel child is given the fully qualified name of its parent, which
            // places it in the hierarchy.
            if (property instanceof ViewModel.PropertyModel && currentProperty != null) {
                ((ViewModel.PropertyModel) property).setPath(currentProperty.getFqn());
            }
            boolean allow = filterViewProperty(property);
            // A class-typed property is explored even if the filter rejects it, and it is kept
            // only when a descendant was added. For example, a rejected "address" with an accepted
            // "city" still appears as a grouping node.
            if (property.isClass() || allow) {
                childNode = new StringNode(property.getName());
                initTree(childNode, property, deep + 1);
                if (allow || childNode.getChildCount() != 0) {
                    parentNode.add(childNode);
                }
            }
        }
    }

    /**
     * The default accepts every property; subclasses narrow it.
     */
    protected boolean filterViewProperty(View.Property property) {
        return true;
    }

    private List<View.Property> getAllProperties(@Nullable View.Property parent) {
        // Below the top level, children come from the parent's own view plus its sub-properties.
        // At the top level the dialog's view is used, and a null view gives an empty tree.
        View view = parent != null ? parent.getView() : this.view;

        List<View.Property> result = new ArrayList<>();
        if (view != null) {
            result.addAll(view.getAllProperties(project));
        }
        if (parent != null) {
            result.addAll(parent.getSubProperties());
        }
        return result;
    }

    /**
     * Toolbar button that collapses the attribute tree; it runs its update on the EDT because it
     * works on a Swing component.
     */
    class CollapseAllAction extends AnActionButton {

        public CollapseAllAction() {
            super(EntityResourceBundle.message("ViewPropertiesPanel.collapseAll"), AllIcons.Actions.Collapseall);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            TreeUtil.collapseAll(tree, 1);
        }

        @NotNull
        @Override
        public ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }

    /**
     * Toolbar button that expands every node of the tree, not just the two levels opened at
     * startup.
     */
    class ExpandAllAction extends AnActionButton {

        public ExpandAllAction() {
            super(EntityResourceBundle.message("ViewPropertiesPanel.expandAll"), AllIcons.Actions.Expandall);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            TreeUtil.expandAll(tree);
        }

        @NotNull
        @Override
        public ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }
}
