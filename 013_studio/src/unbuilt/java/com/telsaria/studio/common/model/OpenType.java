/*
 * Two ways an action menu item opens: in a new tab or as a dialog.
 */
package com.telsaria.studio.common.model;

public enum OpenType {
    NEW_TAB,
    DIALOG
}
