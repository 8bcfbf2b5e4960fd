package com.telsaria.studio.ui.common.holder;

/**
 * Declares an empty class with no fields, methods or constructors.
 */
public class Marker {
}
