/*
 * Contract for one step of ExceptionHandlerChain: return true when the error has been dealt with,
 * so later handlers are skipped.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public interface ExceptionHandler {
    boolean handle(ErrorInfo errorInfo, App app, @Nullable Project project);
}
