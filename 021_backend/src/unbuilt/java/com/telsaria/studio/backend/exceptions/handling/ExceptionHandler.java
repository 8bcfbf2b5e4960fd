/*
 * Defines the extension point under which exception handlers are registered; each handler receives
 * the event and a project that may be null.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExceptionHandler {
    ExtensionPointName<ExceptionHandler> CUBA_EXCEPTION_HANDLER = ExtensionPointName.create("CUBA.exceptionHandler");

    boolean handle(@NotNull ExceptionEvent event, @Nullable Project project);
}
