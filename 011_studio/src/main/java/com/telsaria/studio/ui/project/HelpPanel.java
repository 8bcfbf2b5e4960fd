/*
 * Fixed-size panel, 265 by 200 pixels, holding one full-width label whose text is replaced through
 * setHelpText. The label sits in a vertical layout of undefined height, so text taller than the
 * panel makes the panel scroll.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

class HelpPanel extends Panel {

    private final Label helpLabel;
    final NewProjectWindow window;

    public HelpPanel(NewProjectWindow window) {
        super();
        this.window = window;

        setWidth("265px");
        setHeight("200px");
        addStyleName("help-panel");

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setWidth("100%");
        contentLayout.setHeightUndefined();
        setContent(contentLayout);

        helpLabel = new Label();
        helpLabel.addStyleName("help-panel-lab");
        // In HTML mode the description string is rendered as markup, so help messages may carry
        // formatting tags.
        helpLabel.setContentMode(ContentMode.HTML);
        helpLabel.setWidth("100%");
        contentLayout.addComponent(helpLabel);
    }

    public void setHelpText(String description) {
        helpLabel.setValue(description);
    }
}
