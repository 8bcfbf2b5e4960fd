/*
 * Runs when the inverse attribute window opened by CardinalityChangeListener2 closes. On commit it
 * adds the new inverse attribute to the related entity, refreshes the panel, and fills "mappedBy"
 * on the current attribute. On cancel it clears that field. Related entities other than the one
 * being edited are saved and announced through backend events.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.entity.EntityPersister;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.EntityChangeTracker;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.ui.Window;

class InverseAttributeCloseListener implements Window.CloseListener {
    private EntityModel ownerEntity;
    private EntityModel relatedEntity;
    final AttributePropertiesPanel panel;

    public InverseAttributeCloseListener(AttributePropertiesPanel panel,
                                         EntityModel ownerEntity, EntityModel relatedEntity) {
        this.panel = panel;
        this.ownerEntity = ownerEntity;
        this.relatedEntity = relatedEntity;
    }

    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        AttributeCreateWindow inverseAttributeCreateWindow = (AttributeCreateWindow) closeEvent.getWindow();
        if (inverseAttributeCreateWindow.isCommitted()) {
            Attribute inverseAttribute = inverseAttributeCreateWindow.getAttribute();
            // A committed window must carry an attribute, so a null attribute here stops with an
            // exception.
            if (inverseAttribute == null) throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");

            // For a self-reference, the attribute goes straight into the entity being edited. This
            // path does not save or publish an event.
            if (ownerEntity.getFqn().equals(relatedEntity.getFqn())) {
                ownerEntity.getAttributes().add(inverseAttribute);
                panel.createUniqueValueUpdater(ownerEntity, panel.attributeForm);
            } else {
                // The tracker is created before the attribute is added and captured after the
                // save, so it spans both changes.
                EntityChangeTracker parentChange = new EntityChangeTracker(relatedEntity, this);
                relatedEntity.getAttributes().add(inverseAttribute);

                EntityPersister entityPersister = panel.app.getService(EntityPersister.class);
                entityPersister.save(relatedEntity, true);
                parentChange.captureChanges();
                panel.backend.publish(parentChange);

                AttributeChangeEvent attributeChange = new AttributeChangeEvent(inverseAttribute, this, relatedEntity, true);
                // A separate event announces the new attribute itself, after the entity change
                // event.
                panel.backend.publish(attributeChange);

                // The unique updater is rebuilt for the related entity, and the type items are
                // refreshed so the choices reflect the changed entity.
                panel.createUniqueValueUpdater(relatedEntity, panel.attributeForm);
                panel.refreshTypeItems();
            }
            panel.app.showNotification(panel.messages.getMessage("AttributePropertiesPanel.inverseAttributeCreated"));
            // The mapped-by name is written only when the edited attribute is not the owner. An
            // owning side leaves the field as it was.
            if (!((Attribute) panel.attributeItem.getBean()).isOwner()) {
                FormHelper.setPropertyValue(panel.attributeForm.getField("mappedBy"), inverseAttribute.getName());
            }
        } else {
            // A cancelled window clears the selection, so the inverse hint does not stay selected.
            FormHelper.setPropertyValue(panel.attributeForm.getField("mappedBy"), null);
        }
        panel.focus();
    }
}
