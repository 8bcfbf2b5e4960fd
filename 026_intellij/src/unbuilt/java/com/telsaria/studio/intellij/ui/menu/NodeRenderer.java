package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.md.CaptionLoadingFacadeKt;
import com.telsaria.studio.backend.md.MessageInfo;
import com.intellij.openapi.module.Module;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JTree;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Draws a menu tree node's label, shown gray when inherited, followed by an italic caption that
 * the editor's cache supplies; any other value goes to the platform's default renderer.
 */
class NodeRenderer extends com.intellij.ide.util.treeView.NodeRenderer {

    final MenuConfigEditor editor;

    NodeRenderer(MenuConfigEditor editor) {
        this.editor = editor;
    }

    @Override
    public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof MenuTreeNode) {
            MenuTreeNode item = (MenuTreeNode) value;

            append(item.toString(),
                    item.isInherited() ? SimpleTextAttributes.GRAY_ATTRIBUTES :
                            SimpleTextAttributes.REGULAR_ATTRIBUTES);

            String caption = getNodeCaption(item);
            // A null or blank caption adds neither the separating space nor the caption.
            if (StringUtils.isNotBlank(caption)) {
                append(" ");
                append(caption, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES);
            }
        } else {
            super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    String getNodeCaption(MenuTreeNode node) {
        MessageInfo captionInfo = CaptionLoadingFacadeKt.getCaptionInfo(node.getMenuItem());

        // The caption is cached under the caption info's key; on a miss it is loaded for the
        // edited item's module, and null is returned when that module is absent.
        return (String) editor.cacheHolder.getValue(captionInfo.getCacheKey(), () -> {

            Module module = editor.menuItem.getModule();
            if (module != null) {
                return editor.captionLoadingFacade.loadCaption(captionInfo, module);
            }
            return null;
        });
    }
}
