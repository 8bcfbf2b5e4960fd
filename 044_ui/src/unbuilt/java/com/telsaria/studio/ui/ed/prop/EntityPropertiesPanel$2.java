package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.vaadin.ui.Button;

class EntityPropertiesPanel$2 implements Button.ClickListener {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$2(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    public void buttonClick(Button.ClickEvent event) {
        Integer id = (Integer)this.owner.attributesTable.getValue();
        if (id != null && this.owner.checkModifyAttributes(true)) {
            EntityAttribute attr = (EntityAttribute)this.owner.attrs.getItem(id).getBean();
            // The last row can't move down.
            if (this.owner.attrs.isLastId(id)) {
                return;
            }

            // Remove, then reinsert one slot later. Example: [a,b,c] with b at 1 becomes [a,c],
            // then inserting at 2 gives [a,c,b].
            int index = this.owner.attrs.indexOfId(id);
            this.owner.attrs.removeItem(id);
            this.owner.attrs.addItemAt(index + 1, id, attr);
            // The moved row is now last.
            if (index == this.owner.attrs.size() - 2) {
                this.owner.downButton.setEnabled(false);
            }

            // The moved row is no longer first.
            if (index <= this.owner.attrs.size() - 2) {
                this.owner.upButton.setEnabled(true);
            }
        }

    }
}
