/*
 * Holds an exception event and passes it to the given handler when run, so the caller can choose
 * the thread or lock that handling happens under.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.ui.exception.ExceptionHandlers;

class EventDeliveryTask implements Runnable {
    final ExceptionHandlers handler;
    final ExceptionEvent event;
    final App app;

    EventDeliveryTask(App app, ExceptionHandlers handler, ExceptionEvent event) {
        this.app = app;
        this.handler = handler;
        this.event = event;
    }

    @Override
    public void run() {
        this.handler.handle(this.event);
    }
}
