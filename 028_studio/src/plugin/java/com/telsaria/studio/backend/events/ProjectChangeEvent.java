/*
 * Project change event whose post override publishes it to ProjectChangeListener subscribers.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.util.messages.MessageBus;

public class ProjectChangeEvent extends ModelChangeEvent<StudioProject> {

    public ProjectChangeEvent(StudioProject project, Object source) {
        super(project, source);
    }

    @Override
    void post(MessageBus messageBus) {
        messageBus.syncPublisher(ProjectChangeListener.TOPIC).onProjectChanged(this);
    }
}
