/*
 * Opens an attribute browser from a completion text field and writes the chosen dot path back into
 * that field. actionPerformed goes on only when the field's provider is an
 * EntityAttributeTextCompletionProvider with a view, and then shows MyBrowseAttributeDialog. That
 * dialog preselects the node matching the field's current text and hides properties already used
 * as columns of the surrounding table, except the one already in the field. On OK it puts the
 * first selected path into the field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.textCompletion.TextCompletionProvider;
import com.vaadin.ui.Component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BrowseAttributePathListener implements ActionListener {

    private EntityAttributeAutoCompletionField completionField;
    private Project project;


    public BrowseAttributePathListener(Project project, @NotNull EntityAttributeAutoCompletionField completionField) {
        this.project = project;
        this.completionField = completionField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TextCompletionProvider provider = completionField.getProvider();
        // Only this provider type exposes the view and data-aware component the dialog needs; for
        // any other provider, or a null one, the click is ignored.
        if (!(provider instanceof EntityAttributeTextCompletionProvider)) {
            return;
        }

        View view = ((EntityAttributeTextCompletionProvider) provider).getView();
        // Without a view there are no properties to browse, so no dialog opens.
        if (view != null) {
            MyBrowseAttributeDialog dlg = new MyBrowseAttributeDialog(view, project, ((EntityAttributeTextCompletionProvider) provider), completionField);

            dlg.show();
        }
    }


    static class MyBrowseAttributeDialog extends BrowseAttributeDialog {

        private EntityAttributeAutoCompletionField completionField;

        /**
         * The field is stored before init(), because init builds the center panel, whose
         * filterViewProperty and findSelectNode read completionField.
         */
        public MyBrowseAttributeDialog(@NotNull View view, Project project, EntityAttributeTextCompletionProvider provider, EntityAttributeAutoCompletionField textField) {
            super(view, project, findTable(provider));
            this.completionField = textField;

            init();
        }

        @Nullable
        public static AbstractTable findTable(EntityAttributeTextCompletionProvider provider) {
            Component dataAwareComponent = provider.getDataAwareComponent();

            if (dataAwareComponent != null && !(dataAwareComponent instanceof AbstractTable)) {
                dataAwareComponent = ModelHelper.findParentComponent(dataAwareComponent, AbstractTable.class);
            }

            return dataAwareComponent == null ? null : (AbstractTable) dataAwareComponent;
        }

        @Override
        protected void commit(List<String> paths) {
            // With single selection only the first path can exist; an empty list leaves the field
            // unchanged.
            if (!paths.isEmpty()) {
                completionField.setText(paths.get(0));
            }
        }

        @Override
        protected boolean filterViewProperty(View.Property viewProperty) {
            // Hides properties whose fqn is already a column, except the one the field already
            // holds; with columns name and email and field text email, name is hidden and email is
            // shown.
            String fqn = viewProperty.getFqn();
            return !existColumns.contains(fqn) || Objects.equals(completionField.getText(), fqn);
        }

        @Nullable
        @Override
        protected DefaultMutableTreeNode findSelectNode(@NotNull DefaultMutableTreeNode rootNode) {
            // The fallback is the first top-level node, or the hidden root when the tree is empty.
            DefaultMutableTreeNode defaultNode = rootNode.getChildCount() == 0 ? rootNode : (DefaultMutableTreeNode) rootNode.getChildAt(0);

            String text = completionField.getText();
            if (StringUtil.isEmpty(text)) {
                return defaultNode;
            }

            // Walks the trimmed text one dot-separated part at a time from the root, so
            // customer.address descends into customer and then address; any part without a
            // matching child falls back to the default.
            String[] split = text.trim().split("\\.");
            DefaultMutableTreeNode lastFind = rootNode;
            for (String part : split) {
                DefaultMutableTreeNode node = findNodeByPresentation(lastFind, part);
                if (node == null) {
                    return defaultNode;
                }

                lastFind = node;
            }

            return lastFind;
        }

        private DefaultMutableTreeNode findNodeByPresentation(@NotNull DefaultMutableTreeNode root, @NotNull String part) {
            // Only direct children are searched, and the first with an equal presentation wins.
            for (int i = 0; i < root.getChildCount(); i++) {
                TreeNode child = root.getChildAt(i);
                if (child instanceof StringNode && Objects.equals(part, ((StringNode) child).getPresentation())) {
                    return (DefaultMutableTreeNode) child;
                }
            }

            return null;
        }
    }
}
