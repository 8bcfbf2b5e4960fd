/*
 * Payload-free event; its type alone signals that the available themes changed.
 */
package com.telsaria.studio.common.events;

public class AvailableThemesChangedEvent {
    public AvailableThemesChangedEvent() {
    }
}
