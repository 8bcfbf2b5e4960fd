/*
 * Empty class annotated with AsyncEvent; it carries no data.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class Placeholder {
}
