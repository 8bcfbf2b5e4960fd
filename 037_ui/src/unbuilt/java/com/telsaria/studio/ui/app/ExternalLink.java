/*
 * Link that opens its target in a new browser window or tab; setUrl wraps a plain address in an
 * ExternalResource.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Link;

class ExternalLink extends Link {

    final ProjectView view;

    ExternalLink(ProjectView view) {
        this.view = view;
        setTargetName("_blank");
    }

    void setUrl(String url) {
        setResource(new ExternalResource(url));
    }
}
