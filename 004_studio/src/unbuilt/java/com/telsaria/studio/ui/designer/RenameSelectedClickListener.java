/*
 * Button listener that passes the tree's current selection, whatever its kind, to the navigator's
 * rename routine.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.ui.Button;

class RenameSelectedClickListener implements Button.ClickListener {
    final EntitiesNavigatorContent designer;

    RenameSelectedClickListener(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        designer.renameSelected(designer.entityTree.getValue());
    }
}
