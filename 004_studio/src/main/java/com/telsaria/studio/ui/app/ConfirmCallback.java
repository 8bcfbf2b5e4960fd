/*
 * Checks text confirmed in an input dialog; true lets the dialog close.
 */
package com.telsaria.studio.ui.app;

public interface ConfirmCallback {

    boolean onConfirm(String text);
}
