/*
 * Empty class with no fields or methods, carrying no data at all.
 */
package com.telsaria.studio.common.events;

public class Marker {
}
