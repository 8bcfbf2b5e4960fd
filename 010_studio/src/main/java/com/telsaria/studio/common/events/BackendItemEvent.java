/*
 * Change-tracking event for a ProjectOptions object; adds nothing beyond the shared base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.m.ProjectOptions;

public class BackendItemEvent extends ChangeTrackingEvent<ProjectOptions> {
    public BackendItemEvent(ProjectOptions object, Object source) {
        super(object, source);
    }
}
