package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Base for events that carry a model object and its computed changes. The change set is created
 * empty-bound to the object at construction and only filled by collectChanges.
 */
public abstract class ModelChangeEvent<T> {
    protected Changes changes;
    protected T object;

    protected Object source;

    public ModelChangeEvent(T object, Object source) {
        this.object = object;
        this.source = source;
        this.changes = new Changes(object);
    }

    public T getObject() {
        return object;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Method fills changes class with modifications.
     */
    public void collectChanges() {
        changes.collect();
    }

    public Changes getChanges() {
        return changes;
    }

    public boolean hasChanges() {
        return !changes.isEmpty();
    }

    /**
     * Post event to the {@link MessageBus} if changes list is not empty.
     *
     * @param project the provider of the message bus
     * @return {@code true} if an event was posted {@code false} if no changes were detected
     */
    public boolean postIfChanged(Project project) {
        return postIfChanged(project.getMessageBus());
    }

    /**
     * Post event to the {@link MessageBus} if changes list is not empty.
     *
     * @param messageBus a message bus
     * @return {@code true} if an event was posted {@code false} if no changes were detected
     */
    public boolean postIfChanged(MessageBus messageBus) {
        // Changes are recollected on every call, so the empty check always reflects the object's
        // current state rather than an earlier collect.
        collectChanges();
        if (changes.isEmpty()) {
            return false;
        }

        post(messageBus);
        return true;
    }

    /**
     * Package-private, so only subclasses in this package can override it. Without an override,
     * posting a non-empty event throws.
     */
    void post(MessageBus messageBus) {
        throw new NotImplementedException(
                "post(messageBus) not implemented for this event. Look at ProjectChangeEvent.post implementation.");
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" +
                "object=" + object +
                ", changes=" + changes +
                ", source=" + source +
                '}';
    }
}
