/*
 * Exposes the application's App through the backend WebBrowserHelper interface. Browser details
 * are read from the app's Vaadin page, and navigation requests are shown as tray notifications.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.WebBrowserHelper;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AppWebBrowserHelper implements WebBrowserHelper {
    private final App app;

    public AppWebBrowserHelper(App app) {
        this.app = app;
    }

    @Override
    @Nullable
    public String getBrowserInfo() {
        // Falls back to the page of the current request when the app has none. With no page, or no
        // WebBrowser, the result is null.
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

        // Example: application string A on a 1920 by 1080 screen gives "A; Screen size:
        // 1920x1080".
        return webBrowser.getBrowserApplication() + "; Screen size: " + webBrowser.getScreenWidth()
                + "x" + webBrowser.getScreenHeight();
    }

    @Override
    public void navigateTo(String url, @Nullable String context) {
        // A blank or null context shows the plain notification; otherwise the context becomes its
        // description.
        if (StringUtils.isBlank(context)) {
            app.showTrayNotification(url);
        } else {
            app.showTrayNotificationWithDescription(url, context);
        }
    }
}
