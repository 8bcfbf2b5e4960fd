/*
 * Runnable that hands one ExceptionEvent to ExceptionHandlers.handle when it runs, so the dispatch
 * happens on whichever thread executes it.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.ui.exception.ExceptionHandlers;

class EventDispatchTask implements Runnable {
    final App app;
    final ExceptionHandlers dispatcher;
    final ExceptionEvent event;

    EventDispatchTask(App app, ExceptionHandlers dispatcher, ExceptionEvent event) {
        this.app = app;
        this.dispatcher = dispatcher;
        this.event = event;
    }

    @Override
    public void run() {
        dispatcher.handle(event);
    }
}
