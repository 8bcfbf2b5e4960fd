/*
 * Page contract: reload content and report unsaved edits via isDirty.
 */
package com.telsaria.studio.ui;

public interface ReopenablePage {

    void reload();
    boolean isDirty();

}
