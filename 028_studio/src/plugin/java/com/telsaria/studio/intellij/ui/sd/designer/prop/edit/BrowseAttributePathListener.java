/*
 * Lets the user pick an entity attribute path from a tree instead of typing it into the completion
 * field. When the field's browse button is pressed, actionPerformed asks the field's provider for
 * the entity and optional view. If the provider gives no view, it falls back to the entity's
 * system view, then opens a dialog built from that view. The dialog lists view properties as a
 * tree up to four levels deep and preselects the node that matches the field's current
 * dot-separated text. On OK it writes the selected node's path back to the same field, so the
 * field's text is both the dialog's input and its output.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.textCompletion.TextCompletionProvider;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

public class BrowseAttributePathListener implements ActionListener {
    /**
     * Source of the completion provider and the target of the chosen path. It is package-private
     * because the inner dialog reads and writes it.
     */
    EntityAttributeAutoCompletionField completionField;
    private Project project;

    public BrowseAttributePathListener(Project project,
                                       @NotNull EntityAttributeAutoCompletionField completionField) {
        this.project = project;
        this.completionField = completionField;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        TextCompletionProvider provider = completionField.getProvider();

        // Only this provider type can report an entity and view, so any other provider makes the
        // button do nothing.
        if (!(provider instanceof EntityAttributeTextCompletionProvider)) {
            return;
        }

        Pair<Entity, View> searchElement = ((EntityAttributeTextCompletionProvider) provider).getSearchElement();

        if (searchElement == null || searchElement.first == null) {
            CubaNotificationsManager.showNotification("Entity is null", project);
            return;
        }

        BrowseAttributeDialog dialog;
        // A view supplied by the provider takes priority. Otherwise the system view name depends
        // on platform version: "_base" for 7.0 and later, "_local" before it.
        if (searchElement.second != null) {
            dialog = new BrowseAttributeDialog(searchElement.second, project);
        } else {
            Entity entity = searchElement.first;

            View systemView;
            if (PlatformVersion.platform_7_0_plus(project)) {
                systemView = entity.getView("_base");
            } else {
                systemView = entity.getView("_local");
            }

            if (systemView == null) {
                CubaNotificationsManager.showNotification("System view not found for entity: " + entity.getName(), project);
                return;
            }

            dialog = new BrowseAttributeDialog(systemView, project);
        }

        dialog.show();
    }

    /**
     * Shows one view's properties as a tree. The tree field is created in createCenterPanel, which
     * the DialogWrapper init() call runs, so tree stays null until construction reaches init().
     */
    class BrowseAttributeDialog extends CubaDialogWrapper {
        private View view;

        Tree tree;

        public BrowseAttributeDialog(@NotNull View view,
                                     Project project) {
            super(project);
            this.view = view;

            setResizable(false);

            init();
        }

        @Nullable
        @Override
        protected String getDimensionServiceKey() {
            // Used as a hook to force a fixed 300x400 size; the key itself is left as the parent
            // returns it.
            setSize(300, 400);
            return super.getDimensionServiceKey();
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            tree = new Tree();
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
            DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
            tree.setModel(treeModel);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            // Raises row height by 40%, truncated to int; for example, 20 px becomes 28.
            tree.setRowHeight((int) (tree.getRowHeight() * 1.4d));
            tree.setCellRenderer(new MyTreeCellRender());
            tree.setRootVisible(false);
            // Only newly added paths count, since the event also carries removed ones. OK stays
            // enabled just while the new selection ends on a property node.
            tree.addTreeSelectionListener(e -> {
                List<StringNode> nodes = StreamEx.of(e.getPaths())
                        .filter(e::isAddedPath)
                        .map(TreePath::getLastPathComponent)
                        .select(StringNode.class)
                        .toList();

                getOKAction().setEnabled(!nodes.isEmpty());
            });
            tree.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // Double-click confirms. doOKAction re-checks the enabled state, so a
                        // double-click with nothing valid selected does nothing.
                        doOKAction();
                    }
                }
            });

            initTree(rootNode);
            TreeUtil.expand(tree, 2);

            // Runs after the tree is built and its first two levels are expanded, so the path
            // exists and getRowForPath can usually return a real row to centre on.
            DefaultMutableTreeNode selectedNode = findSelectNode(rootNode);
            TreePath treePath = new TreePath(selectedNode.getPath());
            tree.setSelectionPath(treePath);
            internalScroll(treePath);

            return ToolbarDecorator.createDecorator(tree)
                    .addExtraAction(new ExpandAllAction())
                    .addExtraAction(new CollapseAllAction())
                    .createPanel();
        }

        private void internalScroll(@NotNull TreePath path) {
            int rowForPath = tree.getRowForPath(path);
            // -1 means the path has no visible row, so scrolling is skipped.
            if (rowForPath != -1) {
                TreeUtil.showRowCentered(tree, rowForPath, true);
            }
        }

        @SuppressWarnings("squid:S3655")
        @NotNull
        private DefaultMutableTreeNode findSelectNode(@NotNull DefaultMutableTreeNode rootNode) {
            // Fallback is the first top-level property, or the root itself when the view has no
            // properties, so the result is never null.
            DefaultMutableTreeNode firstNode = rootNode.getChildCount() == 0 ?
                    rootNode :
                    (DefaultMutableTreeNode) rootNode.getChildAt(0);

            String fieldText = completionField.getText();
            if (StringUtil.isEmpty(fieldText)) {
                return firstNode;
            }

            // For example, "customer.address.city" gives three parts. Each part is looked up among
            // the children of the previous match, starting at the root. Any miss returns the
            // fallback, not the deepest partial match.
            String[] parts = fieldText.trim().split("\\.");

            DefaultMutableTreeNode lastFoundNode = rootNode;
            for (String part : parts) {
                DefaultMutableTreeNode foundNode = findNodeByPresentation(lastFoundNode, part);
                lastFoundNode = foundNode;

                if (foundNode == null) {
                    return firstNode;
                }
            }

            return lastFoundNode;
        }

        private DefaultMutableTreeNode findNodeByPresentation(@NotNull DefaultMutableTreeNode root,
                                                              @NotNull String part) {
            // The first child whose name equals the part wins; later children with the same name
            // are never reached.
            for (int i = 0; i < root.getChildCount(); i++) {
                TreeNode child = root.getChildAt(i);

                if (child instanceof StringNode &&
                        Objects.equals(part, ((StringNode) child).presentation)) {
                    return (DefaultMutableTreeNode) child;
                }
            }
            return null;
        }

        @Override
        protected void doOKAction() {
            // Guards the double-click path, which calls this directly even when OK is disabled.
            if (!getOKAction().isEnabled()) {
                return;
            }

            // Single selection mode means only nodes[0] matters.
            StringNode[] nodes = tree.getSelectedNodes(StringNode.class, null);
            if (nodes.length == 0) {
                CubaNotificationsManager.showNotification("Choose attribute", NotificationType.WARNING, project);
                return;
            }

            // getPath starts at the hidden root, which is not a StringNode and is dropped by
            // select. A node three levels down therefore yields a path such as "a.b.c".
            String parts = StreamEx.of(nodes[0].getPath())
                    .select(StringNode.class)
                    .map(it -> it.presentation)
                    .collect(Collectors.joining("."));

            completionField.setText(parts);
            close(OK_EXIT_CODE);
        }

        private void initTree(DefaultMutableTreeNode rootNode) {
            // Clears old children so a rebuild does not duplicate nodes.
            rootNode.removeAllChildren();
            initTree(rootNode, null, 0);
        }

        private void initTree(DefaultMutableTreeNode treeNode, @Nullable View.Property parent, int deep) {
            // Only levels 0 to 3 are built, so paths are at most four names long, and the
            // recursion stops even when nested views keep producing properties.
            if (deep >= 4) { // deep limit
                return;
            }

            for (View.Property property : getAllProperties(parent)) {
                StringNode propertyNode = new StringNode(property.getName());
                treeNode.add(propertyNode);

                initTree(propertyNode, property, deep + 1);
            }
        }

        private List<View.Property> getAllProperties(@javax.annotation.Nullable View.Property parent) {
            // The top-level call (parent null) lists the dialog's own view. Nested calls list the
            // parent property's view, which may be null, and then append the parent's
            // sub-properties.
            View PVI = (parent == null) ? view : parent.getView();

            List<View.Property> properties = new ArrayList<>();
            if (PVI != null) {
                properties.addAll(PVI.getAllProperties(project));
            }

            if (parent != null) {
                properties.addAll(parent.getSubProperties());
            }
            return properties;
        }

        class ExpandAllAction extends AnActionButton {

            public ExpandAllAction() {
                super(message("ViewPropertiesPanel.expandAll"), AllIcons.Actions.Expandall);
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                TreeUtil.expandAll(tree);
            }
        }

        class CollapseAllAction extends AnActionButton {

            public CollapseAllAction() {
                super(message("ViewPropertiesPanel.collapseAll"), AllIcons.Actions.Collapseall);
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                // Keeps level 1 in place instead of collapsing everything.
                TreeUtil.collapseAll(tree, 1);
            }
        }

        private class MyTreeCellRender extends NodeRenderer {

            MyTreeCellRender() {
            }

            @Override
            public void customizeCellRenderer(@NotNull JTree tree, Object value,
                                              boolean selected, boolean expanded, boolean leaf,
                                              int row, boolean hasFocus) {
                // The hidden root and any other non-property node use default rendering; property
                // nodes show only their name in regular style.
                if (!(value instanceof StringNode)) {
                    super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
                    return;
                }

                append(value.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
            }
        }
    }

    /**
     * Tree node for one property. presentation is both the visible label and the path segment that
     * is matched when preselecting and joined on OK.
     */
    class StringNode extends DefaultMutableTreeNode {
        String presentation;

        public StringNode(String presentation) {
            this.presentation = presentation;
        }

        @Override
        public String toString() {
            return presentation;
        }
    }
}
