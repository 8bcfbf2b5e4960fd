/*
 * Declares a fieldless type tagged with AsyncEvent, so instances carry only their class.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class ModulesPrefixChangeEvent {
}
