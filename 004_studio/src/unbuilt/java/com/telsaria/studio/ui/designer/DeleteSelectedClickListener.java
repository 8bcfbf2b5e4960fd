/*
 * Button listener that hands whatever item is currently selected in the navigator's tree to the
 * navigator's removal routine.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.ui.Button;

class DeleteSelectedClickListener implements Button.ClickListener {
    final EntitiesNavigatorContent designer;

    DeleteSelectedClickListener(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        designer.removeSelected(designer.entityTree.getValue());
    }
}
