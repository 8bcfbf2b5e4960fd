/*
 * Reacts to edits of the entity-type field. When entities are already listed and the new value
 * differs from the last accepted type, it asks for confirmation and hands the outcome to
 * EntityTypeChangeConfirmListener, which calls back into addEntityIfSupported. Otherwise it
 * accepts the type at once and adds it to the list when eligible.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.vaadin.data.Property;

import org.apache.commons.lang.ObjectUtils;

class EntityTypeChangeListener implements Property.ValueChangeListener {
    final EntityListenerPropertiesPanel owner;

    EntityTypeChangeListener(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Changes that arrive while the owner's activating flag is set are ignored, so they raise
        // no dialog and alter no list.
        if (owner.activating) return;

        Entity entity = (Entity) event.getProperty().getValue();
        // ObjectUtils.equals treats two nulls as equal, so if the previous type was null and the
        // field is cleared again, no dialog is shown even with entities listed.
        if (owner.beans.size() > 0 && !ObjectUtils.equals(entity, owner.prevEntityType)) {
            owner.app.showConfirmDialog(
                    owner.msg.get("EntityListenerPropertiesPanel.warnChangeType"),
                    new EntityTypeChangeConfirmListener(this, entity));
        } else {
            owner.prevEntityType = entity;
            addEntityIfSupported(entity);
        }
    }

    final void addEntityIfSupported(Entity entity) {
        // Null types, types failing the persistent-not-embeddable check, and BaseEntity instances
        // are never added. After an add, the delete button follows whether the table currently has
        // a selection.
        if (entity == null || !EntityDesignHelper.isPersistentNotEmbeddableEntity(entity)
                || entity instanceof BaseEntity) {
            return;
        }
        owner.beans.addBean(entity);
        Object value = owner.useEntitiesTable.getValue();
        owner.deleteButton.setEnabled(value!= null);
    }
}
