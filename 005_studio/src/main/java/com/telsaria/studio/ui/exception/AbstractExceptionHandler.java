/*
 * Base for handlers that fire when the thrown exception, or any of its causes, has one of the
 * classes given to the constructor. The reaction itself is delegated to doHandle.
 */
package com.telsaria.studio.ui.exception;

import com.google.common.base.Throwables;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractExceptionHandler implements ExceptionHandler {

    private List<Class> classes;

    public AbstractExceptionHandler(Class... classes) {
        this.classes = Arrays.asList(classes);
    }

    @Override
    public boolean handle(ExceptionEvent event, App app, @Nullable Project project) {
        List<Throwable> list = Throwables.getCausalChain(event.getThrowable());
        for (Throwable t : list) {
            // This is an exact class match through getClass, so a subclass of a listed class is
            // not matched. The causal chain starts with the thrown exception itself.
            if (classes.contains(t.getClass())) {
                doHandle(event, app, project);
                return true;
            }
        }
        return false;
    }

    protected abstract void doHandle(ExceptionEvent event, App app, @Nullable Project project);
}
