/*
 * Declares an empty class carrying only MarkerAnnotation and its type.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.MarkerAnnotation;

@MarkerAnnotation
public class StatusMarker {
}
