/*
 * Event object describing a Throwable with its source, an optional caption and two flags, which
 * publishes itself to Listener subscribers on a project's message bus. The shorter constructors
 * delegate to the five-argument one, and post and subscribe are the two ends of the same TOPIC.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public class ExceptionEvent {

    public interface Listener {

        void onException(ExceptionEvent event);
    }

    public static final Topic<Listener> TOPIC = Topic.create("Exception event", Listener.class);

    protected Object source;
    protected Throwable throwable;
    protected String caption;
    protected boolean notification;
    protected boolean rootCauseOnly;

    /**
     * Delegates with a null caption, so both flags end up true through the three-argument form.
     */
    public ExceptionEvent(Object source, Throwable throwable) {
        this(source, throwable, null);
    }

    public ExceptionEvent(Object source, Throwable throwable, String caption) {
        this(source, throwable, caption, true, true);
    }

    /**
     * Leaves caption null while letting the caller choose both flags.
     */
    public ExceptionEvent(Object source, Throwable throwable, boolean notification, boolean rootCauseOnly) {
        this(source, throwable, null, notification, rootCauseOnly);
    }

    public ExceptionEvent(Object source, Throwable throwable, String caption, boolean notification, boolean rootCauseOnly) {
        this.source = source;
        this.throwable = throwable;
        this.caption = caption;
        this.notification = notification;
        this.rootCauseOnly = rootCauseOnly;
    }

    public Object getSource() {
        return source;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isNotification() {
        return notification;
    }

    public boolean isRootCauseOnly() {
        return rootCauseOnly;
    }

    public void post(Project project) {
        // syncPublisher runs every subscribed Listener on the calling thread before post returns.
        ExceptionEvent.Listener publisher = project.getMessageBus().syncPublisher(TOPIC);
        publisher.onException(this);
    }

    /**
     * Opens a new connection on each call, so subscribing the same listener twice delivers each
     * event to it twice.
     */
    public static void subscribe(Project project, ExceptionEvent.Listener listener) {
        project.getMessageBus()
                .connect()
                .subscribe(ExceptionEvent.TOPIC, listener);
    }
}
