/*
 * Page contract adding a root layout, a show hook, an enabled flag and a page id to PageBase.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.PageBase;
import com.vaadin.ui.AbstractOrderedLayout;

public interface PageView extends PageBase {

    AbstractOrderedLayout getRootLayout();

    void onShow();

    boolean isPageEnabled();

    String getPageId();
}
