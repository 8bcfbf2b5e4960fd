/*
 * Holds listeners for events that concern a single page.
 */
package com.telsaria.studio.backend.plugin;

public class PageEvents extends ListenerRegistry {
}
