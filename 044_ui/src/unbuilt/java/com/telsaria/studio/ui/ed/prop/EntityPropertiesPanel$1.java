package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.BeanItem;

/**
 * Keeps the attribute editor and the toolbar buttons in line with the row selected in the
 * attributes table.
 */
class EntityPropertiesPanel$1 implements ValueChangeListener {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$1(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    public void valueChange(ValueChangeEvent event) {
        Object attrId = event.getProperty().getValue();
        // With no selection, or an attribute that can't be edited, the editor is removed and
        // delete and copy are turned off. Up and down still follow the row's position.
        if (attrId == null || !this.owner.isEditableAttr((EntityAttribute)this.owner.attrs.getItem(attrId).getBean())) {
            if (this.owner.split.getSecondComponent() != null) {
                this.owner.split.removeComponent(this.owner.split.getSecondComponent());
            }

            this.owner.upButton.setEnabled(attrId != null && !this.owner.attrs.isFirstId(attrId));
            this.owner.downButton.setEnabled(attrId != null && !this.owner.attrs.isLastId(attrId));
            this.owner.deleteButton.setEnabled(false);
            this.owner.copyButton.setEnabled(false);
            return;
        }

        BeanItem item = (BeanItem)this.owner.attrs.getItem(attrId);
        // Panels are cached per BeanItem, so selecting a row again reuses its panel and any edits
        // in it. A cached panel is reactivated instead of being rebuilt.
        AttributePropertiesPanel panel = (AttributePropertiesPanel)this.owner.attributePanels.get(item);
        if (panel == null) {
            String initialName = this.owner.getAttrInitName((EntityAttribute)item.getBean());
            panel = new AttributePropertiesPanel(this.owner.project, this.owner.mainUi, this.owner.entity, item, this.owner.messageLoader, this.owner.newAttrs, this.owner.getActualAttrs(), DatatypeManager.getInstance(this.owner.project), this.owner.entityParser, initialName, false);
            panel.setAddAttributeToEditedEntityHandler(this.owner.addAttributeHandler);
            this.owner.attributePanels.put(item, panel);
        } else {
            panel.activate();
        }

        panel.setSizeFull();
        this.owner.split.setSecondComponent(panel);
        this.owner.upButton.setEnabled(!this.owner.attrs.isFirstId(attrId));
        this.owner.downButton.setEnabled(!this.owner.attrs.isLastId(attrId));
        this.owner.deleteButton.setEnabled(true);
        this.owner.copyButton.setEnabled(true);
        // When attributes can't be modified, the panel is still shown, but its form is read-only.
        if (!this.owner.checkModifyAttributes(false)) {
            panel.setPropsFormReadOnly(true);
        }

    }
}
