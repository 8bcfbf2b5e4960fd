/*
 * Marker event with no data, posted when an existing menu item's id changes.
 */
package com.telsaria.studio.ui.md;

public class MenuItemIdChangeEvent {
}
