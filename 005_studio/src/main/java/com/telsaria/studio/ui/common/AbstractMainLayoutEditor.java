/*
 * Editor with a spaced vertical mainLayout for subclasses to fill, placed above the button row.
 * The content layout's height is made undefined, so it grows with its children instead of filling
 * the fixed window height.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

public abstract class AbstractMainLayoutEditor extends AbstractEditor {

    protected VerticalLayout mainLayout;

    public AbstractMainLayoutEditor(App app) {
        super(app);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        mainLayout = new VerticalLayout();
        mainLayout.setHeightUndefined();
        mainLayout.setSpacing(true);
        contentLayout.addComponent(mainLayout);
        contentLayout.setExpandRatio(mainLayout, 1f);
        contentLayout.setHeightUndefined();

        super.initContentLayout(contentLayout, bottomLayout);
    }
}
