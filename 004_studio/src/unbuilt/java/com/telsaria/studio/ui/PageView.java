/*
 * Closable page contract: supplies a root layout and text, a show hook, and whether closing is
 * allowed.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.Closable;
import com.vaadin.ui.AbstractOrderedLayout;

public interface PageView extends Closable {

    AbstractOrderedLayout getRootLayout();

    void onShow();

    boolean isClosable();

    String getText();
}
