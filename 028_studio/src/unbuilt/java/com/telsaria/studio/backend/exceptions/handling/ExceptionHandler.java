/*
 * Extension-point contract for exception handlers: handle returns true to claim an event and stop
 * later handlers from receiving it.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface ExceptionHandler {
    ExtensionPointName<ExceptionHandler> CUBA_EXCEPTION_HANDLER = ExtensionPointName.create("CUBA.exceptionHandler");
    boolean handle(ExceptionEvent event, Project project);
}
