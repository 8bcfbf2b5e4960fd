/*
 * Pages that can reopen themselves; AbstractPage offers reopen only for non-new ones.
 */
package com.telsaria.studio.ui;

public interface ReopenPage {
    void reopen();
    boolean isNew();
}
