/*
 * Declares an empty class that defines no members.
 */
package com.telsaria.studio.common.events;

public class ViewMarker {
}
