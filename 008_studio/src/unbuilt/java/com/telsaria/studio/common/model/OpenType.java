/*
 * Ways a screen menu item may be opened, stored in ScreenMenuItem.openType: as a new tab or as a
 * dialog.
 */
package com.telsaria.studio.common.model;

public enum OpenType {
    NEW_TAB,
    DIALOG
}
