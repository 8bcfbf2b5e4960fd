/*
 * Finds and removes the attribute on the other side of an entity relationship.
 * findRelatedAttribute looks in the referenced entity for an attribute whose type points back at
 * the given entity and whose cardinality or mappedBy value matches. confirmRelatedRemoval asks the
 * user through a yes/no dialog whose listener receives this remover, the related pair and an
 * optional callback. removeAttribute deletes the attribute, saves the entity and posts entity and
 * attribute change events.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.data.EntityPersister;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.EntityChangeTracker;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public class RelatedAttributeRemover {
    Messages messages;
    private Project metadata;
    App app;
    private EventEngine persistence;
    private EntityPersister dbUpdater;

    public RelatedAttributeRemover(Messages messages, Project metadata, App app,
                                   EventEngine persistence, EntityPersister dbUpdater) {
        this.messages = messages;
        this.metadata = metadata;
        this.app = app;
        this.persistence = persistence;
        this.dbUpdater = dbUpdater;
    }

    /**
     * Runs the full lookup and keeps only whether it found something.
     */
    public boolean hasRelatedAttribute(EntityModel entityModel, Attribute attribute) {
        return findRelatedAttribute(entityModel, attribute) != null;
    }

    public void confirmRelatedRemoval(EntityModel entityModel, Attribute attribute,
        @Nullable RelatedRemovalCallback callback) {
        Pair<EntityModel, Attribute> relatedPair = findRelatedAttribute(entityModel, attribute);
        // An attribute with no related counterpart returns without showing any dialog, so the
        // callback is never invoked in that case.
        if (relatedPair == null) {
            return;
        }
        EntityModel relatedEntity = relatedPair.first;
        Attribute relatedAttribute = relatedPair.second;

        app.showOptionsDialog(
                messages.getMessage("RelatedAttributeRemover.dialogTitle"),
                messages.format("RelatedAttributeRemover.dialogMessage", new Object[]
                        {
                                relatedEntity.getClassName(), relatedAttribute.getName() }),
                new String[]{
                        messages.getMessage(MessageKeys.YES),
                        messages.getMessage(MessageKeys.NO) },
                new RelatedRemovalListener(this, relatedEntity, relatedAttribute, callback));

    }

    /**
     * Same confirmation with no follow-up callback.
     */
    public void confirmRemoveAttribute(EntityModel entityModel, Attribute attribute) {
        confirmRelatedRemoval(entityModel, attribute, null);
    }

    /**
     * Returns the first match found in the related entity's attribute order, or null when the
     * attribute has no type, its type is not an entity, or no counterpart matches.
     */
    @Nullable
    public Pair<EntityModel, Attribute> findRelatedAttribute(EntityModel entityModel, Attribute attribute) {
        Cardinality cardinality = attribute.getCardinality();

        // calculate related entity
        AttributeType type = attribute.getType();
        if (type != null) {
            EntityModel relatedEntity = metadata.findEntity(type.getFqn());
            // A type that resolves to no entity is treated as a plain data type, which has no
            // relationship partner.
            if (relatedEntity == null) {
                // used data type
                return null;
            }

            // Only attributes whose type fqn equals this entity's fqn are candidates.
            for (Attribute a : relatedEntity.getAttributes()) {
                if (a.getType() != null && a.getType().getFqn().equals(entityModel.getFqn())) {
                    // A one-to-one or many-to-many attribute pairs with any candidate of the same
                    // cardinality, without checking mappedBy; for example, Order.items and
                    // Item.orders, both many-to-many, match.
                    if ((cardinality == Cardinality.ONE_TO_ONE || cardinality == Cardinality.MANY_TO_MANY)
                            && a.getCardinality() == cardinality) {
                        // one to one and many to many has symmetrical related attributes is "mappedBy" property
                        return new Pair<>(relatedEntity, a);
                    }
                    // One-to-many matches the candidate named in this attribute's mappedBy; for
                    // example, a Customer.orders attribute with mappedBy "customer" matches
                    // Order.customer.
                    if (cardinality == Cardinality.ONE_TO_MANY) {
                        if (a.getName().equals(attribute.getMappedBy())) {
                            // related has attribute pointing at this attribute in "mappedBy" property
                            return new Pair<>(relatedEntity, a);
                        }
                    } else if (cardinality == Cardinality.MANY_TO_ONE) {
                        // Many-to-one is the reverse case: it matches when the candidate's
                        // mappedBy names this attribute.
                        if (attribute.getName().equals(a.getMappedBy())) {
                            // this attribute has "mappedBy" on related attribute
                            return new Pair<>(relatedEntity, a);
                        }
                    }
                }
            }
        }
        return null;
    }

    final void removeAttribute(EntityModel entityModel, Attribute attribute) {
        // track entity change
        EntityChangeTracker changeTracker = new EntityChangeTracker(entityModel, this);

        // The tracker is created before this removal so that it starts from the entity's state
        // before the change.
        entityModel.getAttributes().remove(attribute);

        dbUpdater.save(entityModel, true);
        // Changes are recorded after the save, and the entity event is posted only if the tracker
        // saw a difference; the attribute change event that follows is posted in every case.
        changeTracker.recordChanges();

        // add entity change if real change happened
        if(changeTracker.hasChanges()) {
            persistence.post(changeTracker);
        }

        // add attribute change
        persistence.post(new AttributeChangeEvent(
                attribute, this, entityModel));
    }
}
