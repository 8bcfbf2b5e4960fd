package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.vaadin.ui.Button;

class EntityPropertiesPanel$3 implements Button.ClickListener {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$3(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    public void buttonClick(Button.ClickEvent event) {
        Integer id = (Integer)this.owner.attributesTable.getValue();
        if (id != null && this.owner.checkModifyAttributes(true)) {
            EntityAttribute attr = (EntityAttribute)this.owner.attrs.getItem(id).getBean();
            // The first row can't move up.
            if (this.owner.attrs.isFirstId(id)) {
                return;
            }

            // Example: [a,b,c] with c at 2 becomes [a,b], then inserting at 1 gives [a,c,b].
            int index = this.owner.attrs.indexOfId(id);
            this.owner.attrs.removeItem(id);
            this.owner.attrs.addItemAt(index - 1, id, attr);
            // Moving from index 1 makes the row first.
            if (index == 1) {
                this.owner.upButton.setEnabled(false);
            }

            // The moved row is no longer last, so it can move down.
            if (index >= 1) {
                this.owner.downButton.setEnabled(true);
            }

        }
    }
}
