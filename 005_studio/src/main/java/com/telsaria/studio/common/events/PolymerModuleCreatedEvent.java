package com.telsaria.studio.common.events;

/**
 * Has no fields; listeners react to the event type alone.
 */
public class PolymerModuleCreatedEvent {
    // event Pojo
}
