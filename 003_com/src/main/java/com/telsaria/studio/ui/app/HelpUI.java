/*
 * Builds a standalone help page that renders HTML, taken from the session attribute named by
 * CONTENT_VALUE_KEY, inside a full-size panel. With @PreserveOnRefresh a browser refresh keeps the
 * existing UI instance, so init and its attribute read run when the UI is created, not on each
 * refresh.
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
public class HelpUI extends UI {

    public static final String CONTENT_VALUE_KEY = "contentValue";

    @Override
    protected void init(VaadinRequest request) {
        if (getPage() != null) {
            getPage().setTitle("Help");
        }
        addStyleName("popup-ui");

        Panel content = new Panel();
        content.setStyleName("help-content");
        content.setSizeFull();
        VerticalLayout contentLayout = new VerticalLayout();
        // MarginInfo takes top, right, bottom, left, so only the left and right sides get a
        // margin.
        contentLayout.setMargin(new MarginInfo(false, true, false, true));
        content.setContent(contentLayout);
        setContent(content);

        Label contentLabel = new Label();
        contentLabel.setStyleName("content-help-label");
        contentLabel.setContentMode(ContentMode.HTML);
        // Undefined size lets the label take its content's natural size inside the full-size
        // panel.
        contentLabel.setSizeUndefined();
        // The HTML comes from a session attribute set elsewhere. If the attribute is missing, the
        // label is left empty.
        VaadinSession session = HelpUI.this.getSession();
        if (session != null) {
            Object contentValue = session.getAttribute(CONTENT_VALUE_KEY);
            contentLabel.setValue(contentValue == null ? "" : String.valueOf(contentValue));
        }

        contentLayout.addComponent(contentLabel);
    }
}
