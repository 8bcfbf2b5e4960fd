/*
 * Empty class marked with AsyncEvent; it carries no data, only its type.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class AnnotatedEventMarker {
}
