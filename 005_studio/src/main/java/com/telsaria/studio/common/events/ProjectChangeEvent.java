/*
 * Model change event for a Project with the AsyncEvent marker; it adds nothing to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;
import com.telsaria.studio.common.model.Project;

@AsyncEvent
public class ProjectChangeEvent extends ModelChangeEvent<Project> {
    public ProjectChangeEvent(Project instance, Object source) {
        super(instance, source);
    }
}
