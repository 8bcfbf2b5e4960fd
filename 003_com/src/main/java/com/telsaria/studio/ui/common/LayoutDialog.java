/*
 * Dialog base whose subclasses fill the protected body layout. Body and main layout both get
 * undefined height, so the dialog grows to fit its content.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

public abstract class LayoutDialog extends AbstractEditor {
    protected VerticalLayout body;

    public LayoutDialog(App app) {
        super(app);
    }

    @Override
    protected void initContentLayout(VerticalLayout mainLayout, HorizontalLayout buttonsPanel) {
        body = new VerticalLayout();
        body.setHeightUndefined();
        body.setSpacing(true);
        mainLayout.addComponent(body);
        mainLayout.setExpandRatio(body, 1);
        mainLayout.setHeightUndefined();
        super.initContentLayout(mainLayout, buttonsPanel);
    }
}
