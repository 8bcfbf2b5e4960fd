/*
 * Contract for a studio page: its layout, open and close hooks, disposal, and name.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.Disposable;
import com.vaadin.ui.AbstractOrderedLayout;

public interface Page extends Disposable {

    public AbstractOrderedLayout getPageLayout();

    public void opened();

    boolean confirmBeforeClose();

    String getName();
}
