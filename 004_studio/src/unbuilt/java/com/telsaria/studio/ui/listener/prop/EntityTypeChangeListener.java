/*
 * Reacts to changes of the entityType combo made outside setEntityListener. When entities are
 * already listed and the new type differs from the current one, it asks for confirmation and
 * leaves the outcome to ChangeConfirmListener. Otherwise it records the new type and adds it to
 * the list if it qualifies.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.base.DerivedEntity;
import com.vaadin.data.Property;

import org.apache.commons.lang.ObjectUtils;

class EntityTypeChangeListener implements Property.ValueChangeListener {
    final EntityListenerPropertiesPanel owner;

    EntityTypeChangeListener(EntityListenerPropertiesPanel entityListenerPropertiesPanel) {
        owner = entityListenerPropertiesPanel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        if (owner.updating)
            return;

        Entity entityType = (Entity) valueChangeEvent.getProperty().getValue();
        // The comparison is null-safe; with no rows listed, any change, including one to null, is
        // applied directly without a dialog.
        if (owner.useForEntitiesContainer.size() > 0 && !ObjectUtils.equals(entityType, owner.currentEntityType)) {
            // warning
            owner.app.showConfirmDialog(
                    owner.messages.getMessage("EntityListenerPropertiesPanel.warnChangeType"),
                    new ChangeConfirmListener(this, entityType));
        } else {
            owner.currentEntityType = entityType;
            addEntityIfValid(entityType);
        }
    }

    /**
     * A type becomes a row only if EntityUtils accepts it, it is not a mapped superclass and it is
     * not a DerivedEntity.
     */
    final void addEntityIfValid(Entity entityType) {
        // entity can be null
        if (EntityUtils.isValidEntity(entityType) && !entityType.isMappedSuperclass() && !(entityType instanceof DerivedEntity)) {
            owner.useForEntitiesContainer.addBean(entityType);
        }
    }
}
