/*
 * Implemented by pages that can reload; checkExternalChanges offers reopening only when
 * hasUnsavedChanges is false.
 */
package com.telsaria.studio.ui;

public interface ExternalChangeAware {

    void reload();

    boolean hasUnsavedChanges();
}
