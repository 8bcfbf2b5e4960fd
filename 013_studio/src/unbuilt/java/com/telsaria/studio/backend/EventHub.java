/*
 * Wraps a Guava EventBus so that every post runs while the workspace's app lock is held. Guava
 * dispatches to subscribers synchronously on the posting thread, so handlers run under that lock
 * too.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.model.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHub {

    EventBus bus;

    Logger log = LoggerFactory.getLogger(getClass());

    private Project workspace;

    public EventHub(Project workspace) {
        this.workspace = workspace;
        bus = new EventBus();
        // The hub registers itself on its own bus to receive DeadEvent, so events with no
        // subscriber are logged at debug level rather than dropped unseen.
        bus.register(this);
    }

    public void register(Object object) {
        log.debug("Register: {}", object);
        bus.register(object);
    }

    public void unregister(Object object) {
        log.debug("Unregister: {}", object);
        bus.unregister(object);
    }

    public void post(final Object o) {
        workspace.getAppLock().runLocked(new Runnable() {
            @Override
            public void run() {
                log.debug("Post: {}", o);
                bus.post(o);
            }
        });
    }

    @Subscribe
    public void onDeadEvent(DeadEvent e) {
        log.debug("Dead event: {} from {}", e.getEvent(), e.getSource());
    }
}
