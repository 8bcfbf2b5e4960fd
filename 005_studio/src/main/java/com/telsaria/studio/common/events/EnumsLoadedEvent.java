/*
 * Event with no data; its explicit no-argument constructor does nothing.
 */
package com.telsaria.studio.common.events;

public class EnumsLoadedEvent {
    public EnumsLoadedEvent() {
    }
}
