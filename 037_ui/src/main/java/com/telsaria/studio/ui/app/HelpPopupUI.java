/*
 * Builds a standalone Vaadin UI titled "Help" that renders HTML taken from a session attribute
 * inside a full-size panel. The content must be stored in the session under
 * CONTENT_VALUE_ATTRIBUTE before this UI is opened. @PreserveOnRefresh keeps the same UI instance
 * across browser reloads, so a reload does not re-read the attribute.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Theme;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

@Theme("studio-light")
@PreserveOnRefresh
public class HelpPopupUI extends UI {

    /**
     * Key of the session attribute read in init; any stored object is turned into text with
     * String.valueOf and shown as HTML, not as escaped text.
     */
    public static final String CONTENT_VALUE_ATTRIBUTE = "contentValue";

    @Override
    protected void init(VaadinRequest request) {
        if (getPage() != null) {
            getPage().setTitle("Help");
        }
        addStyleName("popup-ui");

        Panel panel = new Panel();
        panel.setStyleName("help-content");
        panel.setSizeFull();
        VerticalLayout contentLayout = new VerticalLayout();
        // Margins only on the right and left sides, since MarginInfo takes top, right, bottom and
        // left in that order.
        contentLayout.setMargin(new MarginInfo(false, true, false, true));
        panel.setContent(contentLayout);

        setContent(panel);

        Label contentLabel = new Label();
        contentLabel.setStyleName("content-help-label");
        contentLabel.setContentMode(ContentMode.HTML);
        contentLabel.setSizeUndefined();

        VaadinSession session = getSession();
        if (session != null) {
            Object contentValue = session.getAttribute(CONTENT_VALUE_ATTRIBUTE);
            // With no attribute set, the label is given an empty value.
            contentLabel.setValue(contentValue == null ? "" : String.valueOf(contentValue));
        }
        contentLayout.addComponent(contentLabel);
    }
}
