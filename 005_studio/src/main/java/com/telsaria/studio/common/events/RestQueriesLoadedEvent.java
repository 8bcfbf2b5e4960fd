/*
 * Event class with no fields; only its type carries meaning.
 */
package com.telsaria.studio.common.events;

public class RestQueriesLoadedEvent {
}
