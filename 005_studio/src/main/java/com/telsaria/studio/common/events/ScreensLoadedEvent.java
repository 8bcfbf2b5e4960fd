/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.telsaria.studio.common.events;

public class ScreensLoadedEvent {
}
