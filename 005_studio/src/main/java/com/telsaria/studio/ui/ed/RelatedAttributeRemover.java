/*
 * Finds the attribute on the other side of a relationship attribute and offers to delete it.
 * getRelatedAttribute searches the entity named by the attribute's type for an attribute that
 * points back, matched by cardinality or mappedBy. The dialog method shows a Yes/No options dialog
 * and hands this remover, the related pair and the optional command to a
 * RelatedAttributeRemoveListener. deleteRelatedAttribute removes the attribute, rewrites the
 * entity's source and posts events about the change.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.explorer.RelatedAttributeRemoveListener;

import javax.annotation.Nullable;

public class RelatedAttributeRemover {

    public Messages msg;
    private Project project;
    public App app;
    private EventEngine eventEngine;
    private EntitySourceParser entitySourceParser;

    public RelatedAttributeRemover(Messages msg, Project project, App app, EventEngine eventEngine,
                                   EntitySourceParser entitySourceParser) {
        this.msg = msg;
        this.project = project;
        this.app = app;
        this.eventEngine = eventEngine;
        this.entitySourceParser = entitySourceParser;
    }


    public boolean isRelatedAttributeExists(Entity entity, EntityAttribute attribute) {
        return getRelatedAttribute(entity, attribute) != null;
    }

    /**
     * Returns silently when there is no counterpart. A null command reaches the listener as null;
     * otherwise its execute method is passed as a method reference.
     */
    public void showDeleteRelatedAttributeDialog(Entity entity, EntityAttribute attribute, @Nullable Command onDeleteCommand) {
        Pair<Entity, EntityAttribute> relatedAttributePair = getRelatedAttribute(entity, attribute);
        if (relatedAttributePair == null) {
            return;
        }
        Entity relatedEntity = relatedAttributePair.first;
        EntityAttribute relatedAttribute = relatedAttributePair.second;

        app.showOptionsDialog(msg.get("RelatedAttributeRemover.dialogTitle"),
                msg.format("RelatedAttributeRemover.dialogMessage", relatedEntity.getClassName(),
                        relatedAttribute.getName()),
                new String[]{msg.get(Messages.Common.YES), msg.get(Messages.Common.NO)},
                new RelatedAttributeRemoveListener(this, relatedEntity, relatedAttribute,
                        onDeleteCommand == null ? null : onDeleteCommand::execute)
        );
    }

    public void showDeleteRelatedAttributeDialog(Entity entity, EntityAttribute attribute) {
        showDeleteRelatedAttributeDialog(entity, attribute, null);
    }

    /**
     * Returns the first match in the related entity's attribute order, or null when the type is
     * null, the type names no project entity, or nothing matches. ONE_TO_ONE and MANY_TO_MANY need
     * the same cardinality on both sides. ONE_TO_MANY needs the related attribute's name to equal
     * this attribute's mappedBy, and MANY_TO_ONE needs the related attribute's mappedBy to equal
     * this attribute's name.
     */
    @Nullable
    public Pair<Entity, EntityAttribute> getRelatedAttribute(Entity entity, EntityAttribute attribute) {
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        Datatype type = attribute.getType();

        if (type != null) {
            Entity relatedEntity = project.getEntity(type.getFqn());
            if (relatedEntity == null) {
                return null;
            }

            for (EntityAttribute relatedAttribute : relatedEntity.getAttributes()) {
                Datatype relatedAttributeType = relatedAttribute.getType();
                // For a self-referencing relationship the related entity is the same entity, so
                // the attribute itself is excluded by matching both the entity name and the
                // attribute name.
                if (!(relatedEntity.getFqn().equals(entity.getFqn()) && relatedAttribute.getName().equals(attribute.getName()))
                        && relatedAttributeType != null && relatedAttributeType.getFqn().equals(entity.getFqn())) {

                    if ((cardinality == EntityAttribute.Cardinality.ONE_TO_ONE
                            || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY)
                            && relatedAttribute.getCardinality() == cardinality) {

                        return new Pair(relatedEntity, relatedAttribute);
                    } else if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY
                            && relatedAttribute.getName().equals(attribute.getMappedBy())) {

                        return new Pair(relatedEntity, relatedAttribute);
                    } else if (cardinality == EntityAttribute.Cardinality.MANY_TO_ONE
                            && attribute.getName().equals(relatedAttribute.getMappedBy())) {

                        return new Pair(relatedEntity, relatedAttribute);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The change event is built before the attribute is removed, and collectChanges runs only
     * after the source has been rewritten. The change event is posted only if it reports changes,
     * while the AttributeRemoveEvent is always posted.
     */
    public void deleteRelatedAttribute(Entity entity, EntityAttribute attribute) {
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity,this);

        entity.getAttributes().remove(attribute);
        entitySourceParser.attributesToSource(entity, true);

        entityChangeEvent.collectChanges();

        if (entityChangeEvent.hasChanges()) {
            eventEngine.post(entityChangeEvent);
        }

        eventEngine.post(new AttributeRemoveEvent(attribute, this, entity));

    }

    public interface Command {
        void execute();
    }
}
