/*
 * Contract letting a page validate a settings panel, detect edits and apply them.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

public interface SavablePanel {

    void apply();

    boolean isValid();

    boolean isModified();
}
