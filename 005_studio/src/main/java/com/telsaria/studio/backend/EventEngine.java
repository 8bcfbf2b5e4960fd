/*
 * Wraps a Guava EventBus so that each post runs through the project's AppLock.execute. The engine
 * registers itself, so events that reach no subscriber come back as DeadEvents and are logged at
 * debug level.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.model.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventEngine {
    private EventBus bus;
    private Logger log = LoggerFactory.getLogger(getClass());
    private Project project;

    public EventEngine(Project project) {
        this.project = project;
        bus = new EventBus();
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

    public void post(final Object event) {
        // Delivery happens inside the lock's Runnable, so subscribers see each event in the
        // context that the lock provides.
        project.getAppLock().execute(new Runnable() {
            @Override
            public void run() {
                log.debug("Post: {}", event);

                bus.post(event);
            }
        });
    }

    @Subscribe
    public void onDeadEvent(DeadEvent event) {
        log.debug("Dead event: {} from {}", event.getEvent(), event.getSource());
    }
}
