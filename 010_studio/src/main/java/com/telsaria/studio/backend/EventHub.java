/*
 * Wraps a Guava EventBus: subscribers register and unregister directly on the bus, while each post
 * is wrapped in an EventPostTask and passed to the project's app lock for execution. The hub
 * subscribes itself, so an event that reaches no other subscriber comes back as a DeadEvent and is
 * logged at debug level.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.model.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHub {

    EventBus eventBus;
    Logger log = LoggerFactory.getLogger(getClass());
    private Project appModel;

    public EventHub(Project project) {
        this.appModel = project;
        this.eventBus = new EventBus();
        this.eventBus.register(this);
    }

    public void register(Object subscriber) {
        log.debug("Register: {}", subscriber);
        eventBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        log.debug("Unregister: {}", subscriber);
        eventBus.unregister(subscriber);
    }

    public void post(Object event) {
        appModel.getAppLock().execute(new EventPostTask(this, event));
    }

    @Subscribe
    public void onDeadEvent(DeadEvent event) {
        log.debug("Dead event: {} from {}", event.getEvent(), event.getSource());
    }
}
