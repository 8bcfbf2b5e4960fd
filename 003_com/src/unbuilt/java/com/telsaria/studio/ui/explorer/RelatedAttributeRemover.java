/*
 * Finds the attribute on the other side of a relationship and asks the user whether to remove it
 * as well. findRelatedAttribute resolves the related entity from the attribute's type and scans
 * that entity's attributes for the counterpart. confirmRelatedRemoval shows a yes/no dialog and
 * passes the pair it found to a RelatedAttributeRemoveListener. removeAttribute takes an attribute
 * off an entity, saves the entity, and posts the events.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class RelatedAttributeRemover {
    Messages messages;
    private Project model;
    App app;
    private EventEngine eventBus;
    private EntitySourceParser schemaSync;

    public RelatedAttributeRemover(Messages messages, Project model, App app, EventEngine eventBus,
                                   EntitySourceParser schemaSync) {
        this.messages = messages;
        this.model = model;
        this.app = app;
        this.eventBus = eventBus;
        this.schemaSync = schemaSync;
    }

    public boolean hasRelatedAttribute(Entity entity, EntityAttribute attribute) {
        return findRelatedAttribute(entity, attribute) != null;
    }

    /**
     * Nothing happens when no counterpart is found. Otherwise the dialog names the related
     * entity's class and attribute, and the callback, which may be null, is passed on to the
     * listener.
     */
    public void confirmRelatedRemoval(Entity entity, EntityAttribute attribute, @Nullable RelatedRemovalCallback callback) {
        Pair<Entity, EntityAttribute> entityAttributePair = findRelatedAttribute(entity, attribute);
        if (entityAttributePair == null) {
            return;
        }

        Entity relatedEntity = entityAttributePair.first;
        EntityAttribute relatedAttribute = entityAttributePair.second;

        app.showDialog(messages.getMessage("RelatedAttributeRemover.dialogTitle"),
                messages.getMessage("RelatedAttributeRemover.dialogMessage", new Object[]{relatedEntity.getClassName(), relatedAttribute.getName()}),
                new String[]{messages.get(Messages.Common.YES), messages.get(Messages.Common.NO)}, new RelatedAttributeRemoveListener(this, relatedEntity, relatedAttribute, callback));
    }

    public void confirmAttributeRemoval(Entity entity, EntityAttribute attribute) {
        confirmRelatedRemoval(entity, attribute, null);
    }

    @Nullable
    public Pair<Entity, EntityAttribute> findRelatedAttribute(Entity entity, EntityAttribute attribute) {
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        DataType type = attribute.getType();
        if (type != null) {
            // The related entity is looked up by the type's FQN. If that FQN is not an entity in
            // the model, the result is null.
            Entity relatedEntity = model.findEntity(type.getFqn());
            if (relatedEntity == null) {
                return null;
            }
            // The first attribute of the related entity that matches is returned.
            for (EntityAttribute relatedAttribute : relatedEntity.getAttributes()) {
                if (relatedAttribute.getType() != null && relatedAttribute.getType().getFqn().equals(entity.getFqn())) {
                    // One-to-one and many-to-many match a back-reference with the same
                    // cardinality. For one-to-many, the counterpart is the attribute named by this
                    // attribute's mappedBy. For many-to-one, it is the attribute whose mappedBy
                    // names this attribute: for example, Order.lines with mappedBy "order" pairs
                    // with OrderLine.order.
                    if ((cardinality == EntityAttribute.Cardinality.ONE_TO_ONE || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY)
                            && relatedAttribute.getCardinality() == cardinality) {
                        return new Pair<>(relatedEntity, relatedAttribute);
                    } else if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY &&
                            relatedAttribute.getName().equals(attribute.getMappedBy())) {
                        return new Pair<>(relatedEntity, relatedAttribute);
                    } else if (cardinality == EntityAttribute.Cardinality.MANY_TO_ONE &&
                            attribute.getName().equals(relatedAttribute.getMappedBy())) {
                        return new Pair<>(relatedEntity, relatedAttribute);
                    }
                }
            }
        }
        return null;
    }

    final void removeAttribute(Entity entity, EntityAttribute attribute) {
        // The event is created before the removal and completed after the save, and it is posted
        // only when hasChanges returns true.
        EntityChangeEvent event = new EntityChangeEvent(entity, this);
        // If the attribute is not in the list, nothing is removed, but the entity is still saved
        // and the events below still run.
        entity.getAttributes().remove(attribute);

        schemaSync.saveEntity(entity, true);
        event.complete();
        if (event.hasChanges()) {
            eventBus.post(event);
        }

        // AttributeRemoveEvent is always posted, even when the change event was not.
        eventBus.post(new AttributeRemoveEvent(attribute, this, entity));
    }
}
