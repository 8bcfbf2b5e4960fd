/*
 * Standalone Vaadin UI that shows help text on its own page: a full-size panel holding a
 * side-margined layout with one HTML label. The label's text comes from the Vaadin session
 * attribute SESSION_CONTENT_KEY, so whoever opens this UI must store the text there before init
 * runs. Because of @PreserveOnRefresh, a browser refresh reuses this UI instead of running init
 * again, so the label keeps the text it read first.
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
    public static final String SESSION_CONTENT_KEY = "contentValue";

    @Override
    protected void init(VaadinRequest vaadinRequest) {
        if (getPage() != null) {
            getPage().setTitle("Help");
        }
        addStyleName("popup-ui");

        Panel panel = new Panel();
        panel.setStyleName("help-content");
        panel.setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        // MarginInfo takes top, right, bottom, left, so only the left and right sides get a
        // margin.
        layout.setMargin(new MarginInfo(false, true, false, true));
        panel.setContent(layout);
        setContent(panel);

        Label contentLabel = new Label();
        contentLabel.setStyleName("content-help-label");
        // HTML mode renders the stored value as markup, not as escaped text.
        contentLabel.setContentMode(ContentMode.HTML);
        // An undefined size makes the label take its content's size rather than fill the layout's
        // width.
        contentLabel.setSizeUndefined();

        VaadinSession session = getSession();
        if (session != null) {
            // A missing attribute leaves the label empty.
            Object contentValue = session.getAttribute(SESSION_CONTENT_KEY);
            contentLabel.setValue(contentValue == null ? "" : String.valueOf(contentValue));
        }

        layout.addComponent(contentLabel);
    }
}
