/*
 * Callback with one no-argument method, called by AbstractPage.close.
 */
package com.telsaria.studio.ui;

public interface PageCloseHandler {

    void pageClose();

}
