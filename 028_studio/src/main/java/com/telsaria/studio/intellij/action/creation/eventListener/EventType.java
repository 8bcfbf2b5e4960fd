/*
 * Enumerates three event categories: application lifecycle, authentication hooks and entity
 * lifecycle.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

public enum EventType {
    ApplicationLifecycle,
    AuthHooks,
    EntityLifecycle
}
