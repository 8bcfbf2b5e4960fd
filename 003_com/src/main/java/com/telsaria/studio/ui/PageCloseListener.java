/*
 * Callback that AbstractPage.dispose invokes, if one is registered, when a page is disposed.
 */
package com.telsaria.studio.ui;

public interface PageCloseListener {

    void pageClose();
}
