/*
 * Base for handlers that match on exception classes anywhere in an error's causal chain. The first
 * throwable in the chain whose class is listed triggers doHandle, and handle reports true. If
 * nothing matches, handle returns false so a chain can try its next handler.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public abstract class ClassBasedExceptionHandler implements ExceptionHandler {
    private List<Class> exceptionTypes;

    public ClassBasedExceptionHandler(Class... classes) {
        this.exceptionTypes = Arrays.asList(classes);
    }

    @Override
    public boolean handle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext) {
        List<Throwable> throwables = Throwables.getCausalChain(errorInfo.getThrowable());
        for (Throwable throwable : throwables) {
            // The match compares exact classes, so subclasses of a listed type do not match; for a
            // RuntimeException wrapping a listed exception, the second element of the chain
            // matches.
            if (exceptionTypes.contains(throwable.getClass())) {
                doHandle(errorInfo, app, connectionContext);
                return true;
            }
        }
        return false;
    }

    /**
     * Called at most once per handle call; handle returns true even if this method chooses to show
     * nothing.
     */
    protected abstract void doHandle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext);
}
