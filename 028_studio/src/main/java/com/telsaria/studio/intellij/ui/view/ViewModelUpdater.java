/*
 * Declares two notifications: one for a changed model and one for a changed instance.
 */
package com.telsaria.studio.intellij.ui.view;

public interface ViewModelUpdater {

    void onModelChanged();

    void onInstanceChanged();
}
