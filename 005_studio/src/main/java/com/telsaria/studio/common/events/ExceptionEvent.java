/*
 * Carries a Throwable and its source, plus four boolean flags for how receivers should report it,
 * and has the AsyncEvent marker. All fields are set by one of three constructors and exposed only
 * through getters, so the flags cannot change after construction. The constructors differ only in
 * how many flags the caller picks; any flag not given keeps its default of true.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class ExceptionEvent {
    protected Object source;
    protected Throwable throwable;

    /**
     * All four flags default to true, so the two-argument constructor turns every form of
     * reporting on.
     */
    protected boolean notification = true;
    protected boolean console = true;
    protected boolean rootCauseOnly = true;
    protected boolean logging = true;

    public ExceptionEvent(Object source, Throwable throwable) {
        this.source = source;
        this.throwable = throwable;
    }

    public ExceptionEvent(Object source, Throwable throwable,
                          boolean notification, boolean console, boolean rootCauseOnly) {
        // Delegates to the full constructor with logging fixed at true; only the other three flags
        // come from the caller.
        this(source, throwable, notification, console, rootCauseOnly, true);
    }

    public ExceptionEvent(Object source, Throwable throwable,
                          boolean notification, boolean console, boolean rootCauseOnly, boolean logging) {
        this.source = source;
        this.throwable = throwable;
        this.notification = notification;
        this.console = console;
        this.rootCauseOnly = rootCauseOnly;
        this.logging = logging;
    }

    public Object getSource() {
        return source;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isNotification() {
        return notification;
    }

    public boolean isConsole() {
        return console;
    }

    public boolean isRootCauseOnly() {
        return rootCauseOnly;
    }

    public boolean isLogging() {
        return logging;
    }
}
