package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.ui.ed.attr.CreateAttributeWindow;
import com.vaadin.ui.Window;

class EntityPropertiesPanel$4 implements Window.CloseListener {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$4(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    /**
     * Only a committed window adds its attribute. In every case focus goes back to the table.
     */
    public void windowClose(Window.CloseEvent event) {
        CreateAttributeWindow window = (CreateAttributeWindow)event.getWindow();
        if (window.isCommitted()) {
            EntityAttribute newAttr = window.getAttribute();
            this.owner.addAttribute(newAttr, true);
            this.owner.updateDataStoreField();
        }

        this.owner.attributesTable.focus();
    }
}
