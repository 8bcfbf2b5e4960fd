/*
 * Tracks a Project object. TrackedModel stores the project and its source and starts a change
 * tracker on the project.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;
import com.telsaria.studio.common.model.Project;

/**
 * A tracked {@link Project} event.
 */
@MarkerAnnotation
public class SessionEvent extends TrackedModel<Project> {

    public SessionEvent(Project project, Object source) {
        super(project, source);
    }
}
