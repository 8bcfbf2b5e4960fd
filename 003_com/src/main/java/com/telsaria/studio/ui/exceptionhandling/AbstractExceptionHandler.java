/*
 * Base for handlers that claim an exception when some throwable in its cause chain has one of the
 * classes given to the constructor. handle does the matching and returns true on a hit, and
 * subclasses supply the reaction in doHandle.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractExceptionHandler implements ExceptionHandler {
    private List<Class> exceptionTypes;

    public AbstractExceptionHandler(Class... types) {
        exceptionTypes = Arrays.asList(types);
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        //noinspection ThrowableResultOfMethodCallIgnored
        List<Throwable> causeChain = Throwables.getCausalChain(event.getThrowable());
        // The chain starts with the event's throwable itself. Matching uses exact class equality,
        // so a subclass of a listed type does not match.
        for (Throwable ex : causeChain) {
            if (exceptionTypes.contains(ex.getClass())) {
                doHandle(event, app, project);
                return true;
            }
        }
        return false;
    }

    protected abstract void doHandle(ExceptionEvent event, App app, @Nullable Project project);
}
