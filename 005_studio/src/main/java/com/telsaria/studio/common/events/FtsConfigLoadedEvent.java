/*
 * Event class with no fields or methods of its own.
 */
package com.telsaria.studio.common.events;

public class FtsConfigLoadedEvent {
}
