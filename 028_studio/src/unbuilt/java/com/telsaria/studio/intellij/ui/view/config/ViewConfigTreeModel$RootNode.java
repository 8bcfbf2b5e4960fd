package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.model.ViewConfig;

/**
 * Root node. Its element is the ViewConfig that computeParent uses as the key for top-level views.
 */
class ViewConfigTreeModel$RootNode extends ViewConfigTreeModel$Node<ViewConfig> {

    ViewConfigTreeModel$RootNode(ViewConfig viewConfig) {
        super(viewConfig);
    }
}
