package com.telsaria.studio.ui.common;

/**
 * A single method, so a lambda can serve as the callback.
 */
public interface CloseCallback {
    /**
     * Callback method invoked when the dialog is closed.
     *
     * @param commit whether the dialog was committed
     */
    void onClose(boolean commit);
}
