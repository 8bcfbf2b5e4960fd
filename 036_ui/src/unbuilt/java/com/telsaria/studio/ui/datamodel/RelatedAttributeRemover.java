/*
 * Finds the attribute on the opposite side of a relationship and removes it once the user
 * confirms. findRelatedAttribute pairs the two sides by cardinality and mappedBy.
 * confirmRelatedAttributeRemoval shows a yes/no dialog whose handler receives this remover, the
 * related entity and attribute, and an optional listener. removeAttributeNow takes the attribute
 * off its entity, updates the entity through EntityService and posts the resulting events.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.domain.EntityService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.PropertyFile;
import com.telsaria.studio.common.event.AttributeRemovedEvent;
import com.telsaria.studio.common.event.EntityChangedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CardinalityType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ModelType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

/**
 * Makes sure that all related attributes are removed with the main attribute
 */
public class RelatedAttributeRemover {

    Messages messages;
    private Project metaModel;
    App app;
    private EventBus notifier;
    private EntityService schemaProcessor;

    public RelatedAttributeRemover(Messages messages, Project metaModel, App configuration,
                                   EventBus notifier, EntityService schemaProcessor) {
        this.messages = messages;
        this.metaModel = metaModel;
        this.app = configuration;
        this.notifier = notifier;
        this.schemaProcessor = schemaProcessor;
    }

    public boolean hasRelatedAttribute(Entity entity, Attribute attribute) {
        return findRelatedAttribute(entity, attribute) != null;
    }

    public void confirmRelatedAttributeRemoval(Entity entity, Attribute attribute, @Nullable AttributeRemovalListener mappingType) {
        PropertyFile<Entity, Attribute> relAttribute = findRelatedAttribute(entity, attribute);
        // With no related attribute there is nothing to confirm, so no dialog is shown.
        if (relAttribute == null)
            return;
        Entity relEntity = relAttribute.first;
        Attribute relAttr = relAttribute.second;

        app.showOptionDialog(
                messages.getMessage("RelatedAttributeRemover.dialogTitle"),
                messages.getMessage("RelatedAttributeRemover.dialogMessage", relEntity.getClassName(), relAttr.getName()),
                new String[]{messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.NO)},
                new RelatedAttributeRemovalHandler(this, relEntity, relAttr, mappingType));
    }

    public void removeRelatedAttribute(Entity entity, Attribute attribute) {
        // This still asks for confirmation and only passes no listener to the handler.
        confirmRelatedAttributeRemoval(entity, attribute, null);
    }

    /**
     * Finds attribute related to specified and returns it together with the entity it belongs to.
     * Returns <code>null</code> if related attribute was not found.
     */
    @Nullable
    public PropertyFile<Entity, Attribute> findRelatedAttribute(Entity current, Attribute attribute) {
        // The search covers the attributes of the entity that the attribute's type names, and only
        // those whose type fqn equals the current entity's fqn. One-to-one and many-to-many pair
        // with the same cardinality. One-to-many pairs with the attribute named by this
        // attribute's mappedBy, and many-to-one with an attribute whose mappedBy names this
        // attribute. For example, Order.items, one-to-many with mappedBy "order", matches
        // Item.order. The first match in attribute order is returned, and any other cardinality
        // gives null.
        CardinalityType cardinality = attribute.getCardinality();
        ModelType type = attribute.getType();
        if (type == null)
            return null;

        Entity relEntity = metaModel.findEntity(type.getFqn());
        // A type that is not a project entity, such as a datatype, has no opposite side.
        if (relEntity == null)
            return null;

        for (Attribute a : relEntity.getAttributes()) {
            if (a.getType() != null && a.getType().getFqn().equals(current.getFqn())) {
                if (cardinality == CardinalityType.ONE_TO_ONE || cardinality == CardinalityType.MANY_TO_MANY) {
                    if (a.getCardinality() == cardinality) {
                        return new PropertyFile<>(relEntity, a);
                    }
                } else if (cardinality == CardinalityType.ONE_TO_MANY) {
                    // A null mappedBy never equals a name, so no attribute matches in that case.
                    if (a.getName().equals(attribute.getMappedBy())) {
                        return new PropertyFile<>(relEntity, a);
                    }
                } else if (cardinality == CardinalityType.MANY_TO_ONE) {
                    if (attribute.getName().equals(a.getMappedBy())) {
                        return new PropertyFile<>(relEntity, a);
                    }
                }
            }
        }

        return null;
    }

    final void removeAttributeNow(Entity entity, Attribute attribute) {
        // The event is created before the removal and checked with detectChanges after the update.
        // It is posted only when hasChanges reports true.
        EntityChangedEvent task = new EntityChangedEvent(entity, this);
        entity.getAttributes().remove(attribute);
        schemaProcessor.updateEntity(entity, true);
        task.detectChanges();
        if (task.hasChanges()) {
            notifier.post(task);
        }
        // AttributeRemovedEvent is posted even when no entity change was detected.
        notifier.post(new AttributeRemovedEvent(attribute, this, entity));
    }
}
