package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventAnnotation;
import com.telsaria.studio.common.model.Project;

@EventAnnotation
public class ModelEntityEvent extends ChangeTrackingEvent<Project> {

    /**
     * The Project fills the typed first argument of ChangeTrackingEvent, and the item goes second.
     */
    public ModelEntityEvent(Project source, Object item) {
        super(source, item);
    }
}
