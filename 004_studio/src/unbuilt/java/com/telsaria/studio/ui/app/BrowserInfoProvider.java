/*
 * Reports the browser and screen size of the App's page as one line, or null when no page or
 * browser details are available.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.BrowserInfo;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import javax.annotation.Nullable;

public class BrowserInfoProvider implements BrowserInfo {
    private final App app;

    public BrowserInfoProvider(App app) {
        this.app = app;
    }

    @Nullable
    @Override
    public String getBrowserInfo() {
        Page page = app.getPage();

        // Falls back to the page bound to the current thread when the App has none.
        if (page == null) {
            page = Page.getCurrent();
        }

        if (page == null){
            return null;
        }

        WebBrowser webBrowser = page.getWebBrowser();
        if (webBrowser == null) {
            return null;
        }

        // For a 1280 by 800 screen this ends in Screen size: 1280x800.
        return webBrowser.getBrowserApplication()
                + "; Screen size: " + webBrowser.getScreenWidth() + "x" + webBrowser.getScreenHeight();
    }
}
