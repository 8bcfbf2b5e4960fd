/*
 * Callback that UpdateChecker runs when the browser calls its updateError function.
 */
package com.telsaria.studio.ui.app;

public interface UpdateErrorListener {
    void onUpdateError();
}
