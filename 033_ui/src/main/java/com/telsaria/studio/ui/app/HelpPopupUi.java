/*
 * Standalone Vaadin UI that shows help content in a popup window. During init it builds a
 * full-size panel holding a vertical layout. It then fills an HTML label with whatever the session
 * stores under CONTENT_VALUE_ATTRIBUTE, so the opener must put the content into the session before
 * this UI loads.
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
public class HelpPopupUi extends UI {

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
        VerticalLayout verticalLayout = new VerticalLayout();
        // MarginInfo takes top, right, bottom, left in that order, so only the left and right
        // edges get margins.
        verticalLayout.setMargin(new MarginInfo(false, true, false, true));
        panel.setContent(verticalLayout);
        setContent(panel);

        Label helpLabel = new Label();
        helpLabel.setStyleName("content-help-label");
        helpLabel.setContentMode(ContentMode.HTML);        helpLabel.setSizeUndefined();
        VaadinSession session = getSession();
        // With no session or no attribute the label stays empty.
        if (session != null) {
            Object contentValue = session.getAttribute(CONTENT_VALUE_ATTRIBUTE);
            // An attribute that is not a string is shown as its String.valueOf text.
            helpLabel.setValue(contentValue == null ? "" : String.valueOf(contentValue));
        }
        verticalLayout.addComponent(helpLabel);
    }
}
