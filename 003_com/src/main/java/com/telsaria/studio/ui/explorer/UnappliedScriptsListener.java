/*
 * Callback contract with one method for the skip outcome and one for the applied outcome.
 */
package com.telsaria.studio.ui.explorer;

public interface UnappliedScriptsListener {
    void onSkip();

    void onApplied();
}
