/*
 * Declares an empty public class with no fields or methods.
 */
package com.telsaria.studio.ui.md;

public class MenuDesignMarker {
}
