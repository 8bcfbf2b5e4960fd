/*
 * Event object carrying an added Entity, which delivers itself to EntityAddedListener subscribers
 * on a given message bus.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.model.Entity;
import com.intellij.util.messages.MessageBus;

public class EntityAddedEvent {

    private Entity entity;

    public EntityAddedEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * syncPublisher delivers to every subscriber on the calling thread before post returns.
     */
    public void post(MessageBus bus) {
        EntityAddedListener publisher = bus.syncPublisher(EntityAddedListener.TOPIC);
        publisher.onEntityAdded(this);
    }
}
