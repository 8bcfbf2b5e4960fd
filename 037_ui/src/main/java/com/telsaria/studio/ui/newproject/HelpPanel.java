/*
 * A fixed-size panel of 265 by 200 pixels holding one full-width label; setText replaces the
 * label's whole value with the given help text.
 */
package com.telsaria.studio.ui.newproject;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

public class HelpPanel extends Panel {
    private final Label helpLabel;

    final NewProjectWindow window;

    public HelpPanel(NewProjectWindow w) {
        super();
        this.window = w;
        setWidth("265px");
        setHeight("200px");

        addStyleName("help-panel");

        VerticalLayout formLayout = new VerticalLayout();
        formLayout.setMargin(true);
        formLayout.setWidth("100%");
        // Undefined height lets the content grow with the text, so long help scrolls inside the
        // fixed panel.
        formLayout.setHeightUndefined();
        setContent(formLayout);

        helpLabel = new Label();
        helpLabel.addStyleName("help-panel-lab");
        // In HTML mode, markup in the descriptions is rendered rather than shown literally.
        helpLabel.setContentMode(ContentMode.HTML);
        helpLabel.setWidth("100%");
        formLayout.addComponent(helpLabel);
    }

    public void setText(String text) {
        helpLabel.setValue(text);
    }
}
