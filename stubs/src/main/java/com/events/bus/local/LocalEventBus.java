/*
 * Stand-in for the event bus class com.events.bus.local.LocalEventBus, which no registry serves.
 * Its callers only create it and use it as a Guava EventBus (register, unregister, post),
 * so it is a plain synchronous Guava EventBus.
 */
package com.events.bus.local;

import com.google.common.eventbus.EventBus;

public class LocalEventBus extends EventBus {
}
