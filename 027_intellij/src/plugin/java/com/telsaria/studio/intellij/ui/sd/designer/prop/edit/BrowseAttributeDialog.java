/*
 * Shows a tree of the view's properties, lets the user pick one, and hands its dot-joined path to
 * a subclass through commit. createCenterPanel builds the tree through the initTree recursion and
 * then selects the node chosen by findSelectNode. The selection listener and doOKAction share the
 * existColumns set, so a path that is already a table column cannot be confirmed. Subclasses shape
 * the tree through filterViewProperty and findSelectNode, and must call init() themselves after
 * their own fields are set.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.dd.RequiredComponentPropertiesDialog;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.intellij.ide.util.FileStructurePopup;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.SimpleTextAttributes;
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
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BrowseAttributeDialog extends RequiredComponentPropertiesDialog {

    /**
     * Deepest level initTree expands; calls at levels 0 through 5 add nodes, so a browsed path
     * holds at most six names.
     */
    public static final int MAX_ATTR_DEEP_LEVEL = 5;

    @Nullable
    private View view;
    public AbstractTable table;
    protected Tree tree;
    /**
     * Id or property of every column already in the table, used to keep OK disabled for a path
     * that is already a column.
     */
    protected final Set<String> existColumns;


    public BrowseAttributeDialog(@Nullable View view, Project project, AbstractTable table) {
        super(project);
        this.view = view;
        this.table = table;

        // Without a table there is nothing to exclude, so any selected path can be confirmed.
        if (table != null) {
            existColumns = StreamEx.of(table.getAllColumns()).map(TableColumn::getIdOrProperty).collect(Collectors.toSet());
        } else {
            existColumns = Collections.emptySet();
        }

        setTitle(SdResourceBundle.message("BrowseAttributeDialog.title"));
        setResizable(false);
    }

    /**
     * Both components are ignored; the result is the outcome of showAndGet, true only when the
     * dialog closes with OK.
     */
    @Override
    public boolean activateAndShow(@NotNull Component layout, @NotNull Component component) {
        return showAndGet();
    }

    /**
     * The only place tree is assigned, so every method that reads tree needs this panel to have
     * been built first.
     */
    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        tree = new Tree();
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        DefaultTreeModel model = new DefaultTreeModel(rootNode);

        tree.setModel(model);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Rows are 1.4 times the default height, truncated, so 16 becomes 22.
        tree.setRowHeight(((int) (tree.getRowHeight() * 1.4)));
        tree.setCellRenderer(new MyTreeCellRender());
        // The root only holds the top-level properties, so it stays hidden.
        tree.setRootVisible(false);

        // OK stays enabled only while something is selected and none of the selected dot paths is
        // already a column.
        tree.addTreeSelectionListener(e -> getOKAction().
                setEnabled(tree.getSelectionCount() > 0 && getSelectedPaths().stream().noneMatch(existColumns::contains)));

        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click confirms directly, and doOKAction checks the OK state itself
                // because this route bypasses the button.
                if (e.getClickCount() == 2) {
                    doOKAction();
                }
            }
        });

        // The tree is filled before expanding and preselecting, since both act on existing nodes.
        initTree(rootNode);
        TreeUtil.expand(tree, 2);

        // Subclasses choose the initial selection, and it is scrolled to the centre so it is
        // visible even deep in the tree.
        DefaultMutableTreeNode selectNode = findSelectNode(rootNode);
        if (selectNode != null) {
            TreePath selectPath = new TreePath(selectNode.getPath());
            tree.setSelectionPath(selectPath);
            internalScroll(selectPath);
        }

        new TreeSpeedSearch(tree, path -> {
            Object element = TreeUtil.getLastUserObject(path);
            return element != null ? FileStructurePopup.getSpeedSearchText(element) : null;
        });

        JPanel panel = ToolbarDecorator.createDecorator(tree)
                .addExtraAction(new ExpandAllAction(this))
                .addExtraAction(new CollapseAllAction(this))
                .createPanel();

        // The dialog is not resizable, so this preferred size fixes the visible area at 250 by 300
        // pixels.
        panel.setPreferredSize(new Dimension(250, 300));

        return panel;
    }

    private void internalScroll(@NotNull TreePath path) {
        int row = tree.getRowForPath(path);
        // getRowForPath returns -1 when the path is not visible, for example under a collapsed
        // parent, and then no scrolling happens.
        if (row != -1) {
            TreeUtil.showRowCentered(tree, row, true);
        }
    }

    @Nullable
    protected DefaultMutableTreeNode findSelectNode(@NotNull DefaultMutableTreeNode rootNode) {
        return rootNode.getChildCount() == 0 ? null : (DefaultMutableTreeNode) rootNode.getChildAt(0);
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = new ArrayList<>(super.doValidateAll());

        // Validation fails when no attribute node is selected, and the message is shown against
        // the tree.
        if (tree.getSelectedNodes(StringNode.class, null).length == 0) {
            result.add(new ValidationInfo(SdResourceBundle.message("BrowseAttributeDialog.selectOneAttr"), tree));
        }

        return result;
    }

    @Override
    protected void doOKAction() {
        // Guards the double-click route, where the button's disabled state is not enforced.
        if (!getOKAction().isEnabled()) {
            return;
        }

        // The selection is read before closing, and commit runs only after the dialog has closed
        // with the OK exit code.
        List<String> paths = getSelectedPaths();
        close(DialogWrapper.OK_EXIT_CODE);

        commit(paths);
    }

    @NotNull
    private List<String> getSelectedPaths() {
        StringNode[] selectedNodes = tree.getSelectedNodes(StringNode.class, null);
        List<String> paths = new ArrayList<>();

        for (StringNode node : selectedNodes) {
            // getPath starts at the hidden root, which is not a StringNode and is dropped, so root
            // > customer > name yields customer.name.
            paths.add(StreamEx.of(node.getPath()).select(StringNode.class).map(StringNode::getPresentation).joining("."));
        }

        return paths;
    }

    /**
     * Receives the dot paths of the confirmed selection; with single selection the list holds at
     * most one entry.
     */
    protected abstract void commit(List<String> paths);


    protected void initTree(DefaultMutableTreeNode rootNode) {
        // Clears earlier content so a repeated call rebuilds the tree instead of appending to it.
        rootNode.removeAllChildren();
        initTree(rootNode, null, 0);
    }

    /**
     * Adds one node for each kept property of currentViewProperty, or of the dialog's view when it
     * is null, and recurses into each node to fill its children.
     */
    protected void initTree(DefaultMutableTreeNode rootNode, @Nullable View.Property currentViewProperty, int level) {
        if (level > MAX_ATTR_DEEP_LEVEL) {
            return;
        }

        List<View.Property> properties = getAllProperties(currentViewProperty);

        // A collection property becomes a leaf, because its members are not browsed.
        if (currentViewProperty != null && currentViewProperty.isCollection()) {
            return;
        }

        for (View.Property viewProperty : properties) {
            // The parent's fqn is set as the path of a model property before filterViewProperty
            // runs, so the filter sees it already set.
            if (viewProperty instanceof ViewModel.PropertyModel && currentViewProperty != null) {
                ((ViewModel.PropertyModel) viewProperty).setPath(currentViewProperty.getFqn());
            }

            boolean isSpecialExpandingProperty = filterViewProperty(viewProperty);

            // A non-class property is kept only when the filter accepts it, while a class property
            // is always descended into.
            if (!viewProperty.isClass() && !isSpecialExpandingProperty) {
                continue;
            }

            StringNode node = new StringNode(viewProperty.getName());
            initTree(node, viewProperty, level + 1);

            // A class property rejected by the filter still appears when it has child nodes, so
            // its accepted descendants stay reachable.
            if (isSpecialExpandingProperty || node.getChildCount() != 0) {
                rootNode.add(node);
            }
        }
    }

    /**
     * Hook for subclasses; the default accepts every property, so every non-class property is
     * listed.
     */
    protected boolean filterViewProperty(View.Property viewProperty) {
        return true;
    }

    private List<View.Property> getAllProperties(@Nullable View.Property currentViewProperty) {
        // The top level reads the dialog's view; deeper levels read the parent property's own view
        // and then its sub-properties, and either source may be absent.
        View v = currentViewProperty == null ? view : currentViewProperty.getView();

        List<View.Property> properties = new ArrayList<>();

        if (v != null) {
            properties.addAll(v.getAllProperties(project));
        }

        if (currentViewProperty != null) {
            properties.addAll(currentViewProperty.getSubProperties());
        }

        return properties;
    }


    /**
     * Tree node carrying one property name, which serves for rendering, for building paths and for
     * matching by subclasses; its user object is left unset.
     */
    public static class StringNode extends DefaultMutableTreeNode {
        private String presentation;

        public StringNode(String presentation) {
            this.presentation = presentation;
        }

        public String getPresentation() {
            return presentation;
        }

        @Override
        public String toString() {
            return presentation;
        }
    }

    static class MyTreeCellRender extends NodeRenderer {

        @Override
        public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Other nodes, such as the root, keep NodeRenderer's default rendering.
            if (!(value instanceof StringNode)) {
                super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
                return;
            }

            append(value.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
        }
    }


    /**
     * Toolbar button that expands every node, beyond the two levels opened at start.
     */
    static class ExpandAllAction extends AnActionButton {

        final BrowseAttributeDialog dialog;

        public ExpandAllAction(BrowseAttributeDialog dialog) {
            super(EntityResourceBundle.message("ViewPropertiesPanel.expandAll"), AllIcons.Actions.Expandall);
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            TreeUtil.expandAll(dialog.tree);
        }
    }

    /**
     * Toolbar button that collapses the dialog's tree through TreeUtil.collapseAll with 1 as its
     * level argument.
     */
    static class CollapseAllAction extends AnActionButton {

        final BrowseAttributeDialog dialog;

        public CollapseAllAction(BrowseAttributeDialog dialog) {
            super(EntityResourceBundle.message("ViewPropertiesPanel.collapseAll"), AllIcons.Actions.Collapseall);
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            TreeUtil.collapseAll(dialog.tree, 1);
        }
    }
}
