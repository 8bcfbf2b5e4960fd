/*
 * Builds a help popup whose page shows HTML read from the session attribute named by
 * CONTENT_VALUE, inside a full-size scrolling panel. The attribute is read only once, in init, and
 * PreserveOnRefresh keeps the same UI across a browser refresh, so a newly stored value appears
 * only in a newly created UI.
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
public class StaticUI extends UI {
    /**
     * Session attribute key; whatever is stored under it is shown through String.valueOf.
     */
    public static final String CONTENT_VALUE = "contentValue";

    @Override
    protected void init(VaadinRequest request) {
        if (getPage() != null)
            getPage().setTitle("Help");

        addStyleName("popup-ui");

        Panel helpPanel = new Panel();
        helpPanel.setStyleName("help-content");
        helpPanel.setSizeFull();

        VerticalLayout panelContent = new VerticalLayout();
        // Margins on the left and right only, since MarginInfo takes top, right, bottom and left
        // in that order.
        panelContent.setMargin(new MarginInfo(false, true, false, true));
        helpPanel.setContent(panelContent);

        setContent(helpPanel);

        Label contentLabel = new Label();
        contentLabel.setStyleName("content-help-label");
        contentLabel.setContentMode(ContentMode.HTML);
        contentLabel.setSizeUndefined();
        VaadinSession session = getSession();
        if (session != null) {
            Object contentValue = session.getAttribute(CONTENT_VALUE);
            // A missing attribute gives an empty label instead of the text "null".
            contentLabel.setValue(contentValue == null ? "" : String.valueOf(contentValue));
        }
        panelContent.addComponent(contentLabel);
    }
}
