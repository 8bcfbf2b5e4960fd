package com.telsaria.studio.ui.app;

/**
 * Has one abstract method, so a lambda can serve as the callback.
 */
public interface CloseCallback {
    /**
     * Called when a {@link OptionDialog} is closed.
     *
     * @param option index of the option selected, or -1 if the window was closed without a choice
     */
    void onClose(int option);
}
