/*
 * One link of the handler chain: handle returns true once it has dealt with the event, and project
 * may be null.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public interface ExceptionHandler {
    boolean handle(ExceptionEvent event, App app, @Nullable Project project);
}
