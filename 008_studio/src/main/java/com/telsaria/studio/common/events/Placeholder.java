package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventMarker;

/**
 * Event-marked type with no state; an instance carries only its type.
 */
@EventMarker
public class Placeholder {
}
