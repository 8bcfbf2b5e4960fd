package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Base class to notify that object has been changed. Contains object and the source that has fired event.
 * To obtain information about changed fields consumer must use {@link #collectChanges() } method. To check if
 * object has been really changed {@link #hasChanges()} can be used.
 *
 * @param <T> - the type of object that is being changed
 */
public abstract class ModelChangeEvent<T> {

    protected Changes changes;
    protected T object;
    protected Object source;

    public ModelChangeEvent(T object, Object source) {
        this.object = object;
        this.source = source;
        // The snapshot is taken here, so the event must be created before the object is modified.
        // Earlier edits are not detected.
        changes = new Changes(object);
    }

    public T getObject() {
        return object;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Collects all changes in underlying changes container, that will hold previous and next value of the object.
     */
    public void collectChanges() {
        changes.collect();
    }

    /**
     * Changes object contains all changes of an object. It shouldn't ever return null.
     */
    public Changes getChanges() {
        return changes;
    }

    /**
     * Tells whether some changes really occurred.
     */
    public boolean hasChanges() {
        // Stays false until collectChanges or postIfChanged has run.
        return !changes.isEmpty();
    }


    /**
     * Posts this Event to the IDEA message bus, if the underlying object has  unsaved changes.
     *
     * @param project project
     */
    public boolean postIfChanged(Project project) {
        return postIfChanged(project.getMessageBus());
    }

    /**
     * Posts this Event to a message bus, if the underlying object has unsaved changes.
     * If some changes occurred and therefore event is posted then true is returned.
     *
     * @param messageBus message bus
     */
    public boolean postIfChanged(MessageBus messageBus) {
        // Changes accumulate across calls, so a second call still reports the earlier differences.
        collectChanges();
        if (changes.isEmpty()) {
            return false;
        }
        // Reached only when something changed. This base post throws NotImplementedException, so
        // subclasses that post must override it.
        post(messageBus);
        return true;
    }

    /**
     * Default method that defines strategy to post an Event to the message bus. This method can be modified by subclasses
     * to post to the appropriate topic.
     *
     * @param messageBus message bus
     */
    void post(MessageBus messageBus) {
        // This method should be always overriden in subclasses
        throw new NotImplementedException("post(messageBus) not implemented for this event. Look at ProjectChangeEvent.post implementation.");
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
