/*
 * Runnable that logs one event and hands it to its owner's Guava bus when executed.
 */
package com.telsaria.studio.backend;

class PostEventTask implements Runnable {
    final Object event;
    final ProjectEventBus owner;

    PostEventTask(ProjectEventBus owner, Object event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.log.debug("Post: {}", event);
        owner.bus.post(event);
    }
}
