/*
 * Button listener that opens the tree's selected item in the matching editor: the entity dialog,
 * the view dialog or the path item editor.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.ui.Button;

class OpenSelectedClickListener implements Button.ClickListener {
    final EntitiesNavigatorContent designer;

    OpenSelectedClickListener(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object value = designer.entityTree.getValue();
        // Package nodes and an empty selection fall through with no effect, and unlike the
        // double-click listener there is no editability check here.
        if (value instanceof MetaClassHolder) {
            designer.showEntityDialog(false, value);
        } else if (value instanceof ViewHolder) {
            designer.showViewDialog(false, value);
        } else if (value instanceof PathHolder) {
            designer.editPathItem(value);
        }
    }
}
