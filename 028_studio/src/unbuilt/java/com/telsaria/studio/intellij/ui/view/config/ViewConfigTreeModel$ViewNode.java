package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.dom.view.ViewItem;

/**
 * Tree node for a single ViewItem.
 */
public class ViewConfigTreeModel$ViewNode extends ViewConfigTreeModel$Node<ViewItem> {

    ViewConfigTreeModel$ViewNode(ViewItem viewItem) {
        super(viewItem);
    }

    public ViewItem getViewItem() {
        return domElement;
    }
}
