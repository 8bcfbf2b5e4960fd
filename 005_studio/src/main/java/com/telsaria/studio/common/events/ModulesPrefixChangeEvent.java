/*
 * Empty event class with the AsyncEvent marker.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class ModulesPrefixChangeEvent {
}
