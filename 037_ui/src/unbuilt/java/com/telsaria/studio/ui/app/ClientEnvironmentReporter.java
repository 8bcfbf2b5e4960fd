/*
 * Gives the backend browser details and error display through the App UI. Browser info comes from
 * the app's page, or from the current page when the app has none, and is the browser application
 * string followed by "; Screen size: " and the width and height, as in "; Screen size: 1920x1080".
 * It is null when no page or no browser object is found.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import com.telsaria.studio.backend.ClientEnvironment;

public class ClientEnvironmentReporter implements ClientEnvironment {
    private final App app;

    public ClientEnvironmentReporter(App app) {
        this.app = app;
    }

    @Nullable
    @Override
    public String getBrowserInfo() {
        Page page = app.getPage();
        if (page == null) {
            page = Page.getCurrent();
        }
        if (page == null) {
            return null;
        }

        WebBrowser webBrowser = page.getWebBrowser();
        if (webBrowser == null) {
            return null;
        }

        return webBrowser.getBrowserApplication() + "; Screen size: " +
                webBrowser.getScreenWidth() + "x" + webBrowser.getScreenHeight();
    }

    @Override
    public void reportError(String message, @Nullable String details) {
        // A blank details string (null, empty or only whitespace) shows the message on its own.
        if (StringUtils.isBlank(details)) {
            app.showError(message);
        } else {
            app.showError(message, details);
        }
    }
}
