package com.telsaria.studio.common.events;

/**
 * An exception to report, under the name these parts post it by. It is an ExceptionEvent, so the
 * studio's exception handlers receive it too; the flags mean the same.
 */
public class ErrorEvent extends ExceptionEvent {

    public ErrorEvent(Object source, Throwable throwable) {
        super(source, throwable);
    }

    public ErrorEvent(Object source, Throwable throwable,
                      boolean notification, boolean console, boolean rootCauseOnly) {
        super(source, throwable, notification, console, rootCauseOnly);
    }

    public ErrorEvent(Object source, Throwable throwable,
                      boolean notification, boolean console, boolean rootCauseOnly, boolean logging) {
        super(source, throwable, notification, console, rootCauseOnly, logging);
    }
}
