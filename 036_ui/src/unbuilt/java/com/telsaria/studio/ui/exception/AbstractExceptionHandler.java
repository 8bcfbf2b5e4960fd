/*
 * Base class for handlers that match an error by exact exception class anywhere in its cause
 * chain. handle walks Guava's causal chain from the outermost throwable. On the first link whose
 * class is listed, it calls doHandle once with the whole ErrorInfo and returns true.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractExceptionHandler implements ExceptionHandler {

    /**
     * Matched with List.contains on the exact class, so a subclass of a listed exception does not
     * match.
     */
    private List<Class> exceptionClasses;

    public AbstractExceptionHandler(Class... classes) {
        exceptionClasses = Arrays.asList(classes);
    }

    @Override
    public boolean handle(ErrorInfo errorInfo, App app, @Nullable Project project) {
        // With no throwable the handler declines, so the chain moves on to the next handler.
        if (errorInfo.getThrowable() == null) {
            return false;
        }
        for (Throwable t : Throwables.getCausalChain(errorInfo.getThrowable())) {
            if (exceptionClasses.contains(t.getClass())) {
                doHandle(errorInfo, app, project);
                return true;
            }
        }
        return false;
    }

    protected abstract void doHandle(ErrorInfo errorInfo, App app, @Nullable Project project);
}
