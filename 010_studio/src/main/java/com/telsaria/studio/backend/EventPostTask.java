package com.telsaria.studio.backend;

/**
 * Posts one event on the hub's bus. EventHub runs it under the project's application lock.
 */
class EventPostTask implements Runnable {

    private final EventHub hub;
    private final Object event;

    EventPostTask(EventHub hub, Object event) {
        this.hub = hub;
        this.event = event;
    }

    @Override
    public void run() {
        hub.log.debug("Post: {}", event);

        hub.eventBus.post(event);
    }
}
