package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

class DbScriptTree$DbScriptCellRender extends NodeRenderer {
    DbScriptTree$DbScriptCellRender() {
    }

    /**
     * Only AbstractScriptNode values get custom text; anything else is drawn by the default
     * NodeRenderer.
     */
    @Override
    public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        RdbmsStore datStore;
        long newScriptsCount;
        if (!(value instanceof AbstractScriptNode)) {
            super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
            return;
        }
        AbstractScriptNode node = (AbstractScriptNode) value;
        // A folder node stands for one data store. The main store is always labelled "Main"
        // instead of its caption, and its icon comes from the store's database properties.
        if (node instanceof FolderNode) {
            datStore = node.getDatStore();
            append(datStore instanceof MainDataStore ? "Main" : node.getCaption(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
            setIcon(CubaUiUtil.getDbPropertiesIcon(datStore.getDbProperties()));
        } else if (node instanceof UpdateScriptsNode) {
            append(node.getCaption());
            newScriptsCount = ((UpdateScriptsNode) node).getNewScriptsCount();
            // A count of zero or less shows no suffix. A count of 3 shows "Scripts (NEW - 3)".
            if (newScriptsCount > 0) {
                // Style flag 1 is SimpleTextAttributes.STYLE_BOLD, so the suffix is bold green.
                append(" (NEW - " + newScriptsCount + ")", new SimpleTextAttributes(1, CubaColor.GREEN));
            }
        } else {
            append(node.getCaption());
        }
    }
}
