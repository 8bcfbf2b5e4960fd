/*
 * Wraps a Guava EventBus whose publishing is routed through the workspace's application lock.
 * Registration goes straight to the inner bus, while post wraps the event in a PostEventTask and
 * leaves dispatch to that lock's execute. The wrapper subscribes itself so that Guava's DeadEvent,
 * raised for events with no subscriber, is logged.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.model.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectEventBus {

    /**
     * Package-private so PostEventTask can log and post through this instance.
     */
    EventBus bus;
    Logger log = LoggerFactory.getLogger(getClass());
    private Project workspace;

    public ProjectEventBus(Project workspace) {
        this.workspace = workspace;
        bus = new EventBus();
        bus.register(this);
    }

    public void register(Object listener) {
        log.debug("Register: {}", listener);
        bus.register(listener);
    }

    public void unregister(Object listener) {
        log.debug("Unregister: {}", listener);
        bus.unregister(listener);
    }

    public void post(Object event) {
        // Delivery happens whenever and on whatever thread the lock's execute runs the task.
        workspace.getAppLock().execute(new PostEventTask(this, event));
    }

    @Subscribe
    public void onDeadEvent(DeadEvent event) {
        log.debug("Dead event: {} from {}", event.getEvent(), event.getSource());
    }
}
