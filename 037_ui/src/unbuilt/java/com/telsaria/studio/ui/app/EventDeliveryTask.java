package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.ui.event.EventHandler;

/**
 * Hands one exception event to a handler on whichever thread runs this task.
 */
class EventDeliveryTask implements Runnable {
    final EventHandler handler;
    final ExceptionEvent event;
    final App app;

    EventDeliveryTask(App app, EventHandler handler, ExceptionEvent event) {
        this.app = app;
        this.handler = handler;
        this.event = event;
    }

    @Override
    public void run() {
        this.handler.handle(this.event);
    }
}
