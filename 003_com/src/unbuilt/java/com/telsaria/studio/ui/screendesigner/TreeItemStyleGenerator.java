package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Tree.ItemStyleGenerator;

/**
 * Maps navigator items to CSS style names for the Vaadin tree. Screens and menu configs share the
 * "screen" style, message nodes get "messages", categories "package", and items the presenter
 * reports as selected get the extra "opened-in-designer" class. Modules without children are
 * marked "childless"; anything else gets no style.
 */
class TreeItemStyleGenerator implements ItemStyleGenerator {
    final GenericUiNavigatorContent presenter;

    TreeItemStyleGenerator(GenericUiNavigatorContent presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        if (itemId instanceof ScreenItem)
            return presenter.isSelected(itemId) ? "screen opened-in-designer" : "screen";
        else if (itemId instanceof CategoryNode)
            return "package";
        else if (itemId instanceof Module && presenter.tree.getChildren(itemId).size() == 0)
            return "childless";
        else if (itemId instanceof MessagesNode)
            return presenter.isSelected(itemId) ? "messages opened-in-designer" : "messages";
        else if (itemId instanceof MenuConfigItem)
            return presenter.isSelected(itemId) ? "screen opened-in-designer" : "screen";
        else
            return "";
    }
}
