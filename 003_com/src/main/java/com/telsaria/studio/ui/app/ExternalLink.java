package com.telsaria.studio.ui.app;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Link;

/**
 * Link that opens its target in a new browser window.
 */
class ExternalLink extends Link {
    final ProjectView view;

    ExternalLink(ProjectView view) {
        this.view = view;
        // "_blank" makes the browser open the link in a new window.
        setTargetName("_blank");
    }

    /**
     * Replaces the current target with an external URL.
     */
    void setUrl(String url) {
        setResource(new ExternalResource(url));
    }
}
