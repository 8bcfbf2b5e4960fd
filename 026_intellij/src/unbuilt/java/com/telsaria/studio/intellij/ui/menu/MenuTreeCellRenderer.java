/*
 * Renders each menu tree node as its text, grey when inherited, followed by an italic caption when
 * a non-blank one is found. Any other value falls back to the default node rendering. Captions go
 * through the editor's shared cache, keyed by the message info's cache key, and are loaded through
 * MetadataUtil.ra using the root item's module. A key is therefore loaded only on a cache miss,
 * until the editor clears the cache on tab selection.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.md.CaptionLoadingFacadeKt;
import com.telsaria.studio.backend.md.MessageInfo;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JTree;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

class MenuTreeCellRenderer extends NodeRenderer {
    final MenuConfigEditor editor;

    MenuTreeCellRenderer(MenuConfigEditor editor) {
        this.editor = editor;
    }

    @Override
    public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof MenuTreeNode) {
            MenuTreeNode menuTreeNode = (MenuTreeNode) value;
            // Inherited items are drawn grey, matching the rule that the edit panel and Remove
            // refuse them.
            append(menuTreeNode.toString(), menuTreeNode.isInherited() ? SimpleTextAttributes.GRAY_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);

            String caption = getNodeCaption(menuTreeNode);
            if (StringUtils.isNotBlank(caption)) {
                append(" ");
                append(caption, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES);
            }
        } else {
            super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }

    /**
     * The loader runs only on a cache miss. When the root item has no module, the loader gives
     * null, and a null or blank caption is simply not appended by the renderer.
     */
    String getNodeCaption(MenuTreeNode node) {
        MessageInfo messageInfo = CaptionLoadingFacadeKt.getCaptionInfo(node.getMenuItem());
        return (String) editor.cacheHolder.getValue(messageInfo.getCacheKey(),
                () -> MetadataUtil.ra((Computable<String>) () -> {
                    // The root item's module is used for every node, including inherited ones.
                    Module module = editor.menuItem.getModule();
                    if (module != null)
                        return editor.captionLoadingFacade.loadCaption(messageInfo, module);
                    return null;
                }));
    }
}
