/*
 * Stand-in for the event bus class com.shared.event.bus.CustomEventBus, which no registry serves.
 * Its callers only create it and use it as a Guava EventBus (register, unregister, post),
 * so it is a plain synchronous Guava EventBus.
 */
package com.shared.event.bus;

import com.google.common.eventbus.EventBus;

public class CustomEventBus extends EventBus {
}
