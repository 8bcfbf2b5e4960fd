/*
 * Callback told when a confirmation closes, and whether it was confirmed.
 */
package com.telsaria.studio.ui.common;

public interface ConfirmListener {
    void onClose(boolean confirmed);
}
