/*
 * Declares the extension point through which plugins register exception handlers; each handler
 * gets an exception event and a possibly null project and answers with a boolean.
 */
package com.telsaria.studio.backend.exceptions.handling;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension point for handling exceptions.
 */
public interface ExceptionHandler {

    ExtensionPointName<ExceptionHandler> CUBA_EXCEPTION_HANDLER = ExtensionPointName.create(Studio.getEpName("exceptionHandler"));

    boolean handle(@NotNull ExceptionEvent ev, @Nullable Project project);

}
