/*
 * AsyncEvent-marked change-tracking event about a Project, forwarding project and item to the
 * parent constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;
import com.telsaria.studio.common.model.Project;

@AsyncEvent
public class ModelEntityEvent extends ChangeTrackingEvent<Project> {

    public ModelEntityEvent(Project source, Object item) {
        super(source, item);
    }
}
