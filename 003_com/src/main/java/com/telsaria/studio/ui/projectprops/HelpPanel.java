/*
 * Builds a fixed 265 by 200 pixel panel holding one full-width label, and setHelpText replaces
 * that label's text. The inner layout has undefined height, so long help text makes the content
 * taller than the panel instead of being cut to fit.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

class HelpPanel extends Panel {
    private final Label label;
    final NewProjectWindow editor;

    public HelpPanel(NewProjectWindow editor) {
        super();
        this.editor = editor;
        setWidth("265px");
        setHeight("200px");
        addStyleName("help-panel");

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setWidth("100%");
        layout.setHeightUndefined();
        setContent(layout);

        label = new Label();
        label.addStyleName("help-panel-lab");
        // HTML mode means text passed to setHelpText is rendered as markup, not shown as literal
        // characters.
        label.setContentMode(ContentMode.HTML);
        label.setWidth("100%");
        layout.addComponent(label);
    }

    public void setHelpText(String text) {
        label.setValue(text);
    }
}
