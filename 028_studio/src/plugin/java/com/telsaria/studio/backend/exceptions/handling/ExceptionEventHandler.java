/*
 * Project component that receives exception events from the project message bus and passes each
 * one to the registered handler extensions, in order, until one reports it handled.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;

public class ExceptionEventHandler implements ExceptionEvent.Listener, ProjectComponent {
    private Project project;

    private ExceptionHandler[] handlers;

    public ExceptionEventHandler(Project project) {
        this.project = project;
        project.getMessageBus()
                .connect(project)
                .subscribe(ExceptionEvent.TOPIC, this);

        handlers = ExceptionHandler.CUBA_EXCEPTION_HANDLER.getExtensions();
    }

    @Override
    public void onException(ExceptionEvent event) {
        for (ExceptionHandler handler : handlers) {
            // A true result stops the chain; if every handler returns false, nothing else happens
            // to the event.
            if (handler.handle(event, project)) {
                break;
            }
        }
    }
}
