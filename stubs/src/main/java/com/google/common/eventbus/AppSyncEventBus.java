/*
 * Stand-in for the event bus class com.google.common.eventbus.AppSyncEventBus, which no registry serves.
 * Its callers only create it and use it as a Guava EventBus (register, unregister, post),
 * so it is a plain synchronous Guava EventBus.
 */
package com.google.common.eventbus;

public class AppSyncEventBus extends EventBus {
}
