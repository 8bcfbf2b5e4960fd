/*
 * Renders ComponentTreeNode rows in the hierarchy tree: the icon, then the caption coloured by
 * inheritance state, then the component's simple name in grey when it differs from the caption.
 * Parent-inherited captions are green, modified ones yellow, and all others regular. Values that
 * are not ComponentTreeNode are passed to the default NodeRenderer.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;
import com.vaadin.ui.Component;

import java.util.Objects;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HierarchyNodeRender extends NodeRenderer {
    @Override
    public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                      boolean leaf, int row, boolean hasFocus) {
        if (!(value instanceof ComponentTreeNode)) {
            super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        } else {
            ComponentTreeNode node = (ComponentTreeNode) value;
            setIcon(node.getComponentIcon());
            SimpleTextAttributes simpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES;
            // The NEW state keeps the regular attributes.
            if (node.getInheritanceState() == InheritanceState.PARENT) {
                simpleTextAttributes = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, CubaColor.GREEN);
            } else if (node.getInheritanceState() == InheritanceState.MODIFIED) {
                simpleTextAttributes = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, CubaColor.YELLOW);
            }
            String caption = node.getCaption();
            append(caption, simpleTextAttributes);

            // For example, the caption "saveBtn" with the simple name "Button" renders as "saveBtn
            // - Button". When the two are equal, nothing is appended.
            String secondaryText = getSecondaryText(node, caption);
            if (StringUtil.isNotEmpty(secondaryText)) {
                append(" - ", SimpleTextAttributes.GRAYED_ATTRIBUTES);
                append(secondaryText, SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }
        }
    }

    @Nullable
    private String getSecondaryText(ComponentTreeNode node, String caption) {
        Component component = node.getComponent();
        if (component != null) {
            String componentClassName = ComponentModelMapper.getComponentSimpleName(component);
            if (!Objects.equals(componentClassName, caption)) {
                return componentClassName;
            }
        }
        return null;
    }
}
