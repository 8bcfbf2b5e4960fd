package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

/**
 * Project specific event class
 */
@AsyncEvent
public class ProjectReadyEvent {
}
