package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

/**
 * One link in the chain run by ExceptionHandlers. The first handler that returns true stops the
 * search.
 */
public interface ExceptionHandler {

    /**
     * @return false if this handler doesn't handle this exception and must pass handling to the next handler in chain
     */
    boolean handle(ExceptionEvent event, App app, @Nullable Project project);

}
