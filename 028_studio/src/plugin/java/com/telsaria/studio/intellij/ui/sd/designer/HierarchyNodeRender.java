/*
 * Draws each row of the component hierarchy tree: icon, caption colored by inheritance state, and
 * a grayed component type name after a dash when it differs from the caption. Rows whose value is
 * not a ComponentTreeNode are drawn by the standard IntelliJ node renderer.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;
import com.vaadin.ui.Component;

import java.awt.Font;
import java.util.Objects;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HierarchyNodeRender extends NodeRenderer {

    @Override
    public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                      boolean leaf, int row, boolean hasFocus) {
        // Nodes of other types keep the default node rendering.
        if (!(value instanceof ComponentTreeNode)) {
            super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
            return;
        }

        ComponentTreeNode componentTreeNode = (ComponentTreeNode) value;

        setIcon(componentTreeNode.getComponentIcon());

        SimpleTextAttributes textAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES;

        // PARENT is drawn green and MODIFIED yellow; any other state keeps the regular text style.
        if (componentTreeNode.getInheritanceState() == InheritanceState.PARENT) {
            textAttributes = new SimpleTextAttributes(Font.PLAIN, CubaColor.GREEN);
        } else if (componentTreeNode.getInheritanceState() == InheritanceState.MODIFIED) {
            textAttributes = new SimpleTextAttributes(Font.PLAIN, CubaColor.YELLOW);
        }

        String caption = componentTreeNode.getCaption();
        append(caption, textAttributes);

        String secondaryText = getSecondaryText(componentTreeNode, caption);
        // The gray " - type" suffix is added only when a non-empty type name differs from the
        // caption, so a row never repeats the same word twice.
        if (StringUtil.isNotEmpty(secondaryText)) {
            append(" - ", SimpleTextAttributes.GRAYED_ATTRIBUTES);
            append(secondaryText, SimpleTextAttributes.GRAYED_ATTRIBUTES);
        }
    }

    @Nullable
    private String getSecondaryText(ComponentTreeNode componentTreeNode, String caption) {
        Component component = componentTreeNode.getComponent();
        if (component != null) {
            String secondaryText = ComponentModelMapper.getComponentSimpleName(component);
            // A type name equal to the caption is dropped, e.g. caption "Button" with simple name
            // "Button" shows no suffix; Objects.equals also tolerates a null caption.
            if (!Objects.equals(secondaryText, caption)) {
                return secondaryText;
            }
        }

        // Null is also returned for a node without a component, which leaves the row showing the
        // caption alone.
        return null;
    }
}
