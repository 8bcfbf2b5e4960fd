package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.model.View;

/**
 * An editor that shows a view's properties as items under a parent item.
 */
public interface ViewEditor {
    /**
     * Adds an item for the property of the view under the parent item, with the title and
     * description given (NavigatorOpenTask passes null as the third argument).
     */
    void addPropertyItem(View view, View.Property property, Object item, Object parent,
                         String title, String description);
}
