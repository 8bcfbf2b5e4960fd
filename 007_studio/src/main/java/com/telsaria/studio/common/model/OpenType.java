/*
 * The two ways a menu screen item opens its screen: tab or dialog.
 */
package com.telsaria.studio.common.model;

public enum OpenType {
    NEW_TAB,
    DIALOG
}
