package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventAnnotation;

/**
 * Has no fields, so instances differ only by identity.
 */
@EventAnnotation
public class AnnotatedEventMarker {
}
