/*
 * Adapts an App to UiContext, passing browser details, tray notifications and bean lookups through
 * to the wrapped UI.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.UiContext;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AppFacade implements UiContext {

    private final App app;

    public AppFacade(App app) {
        this.app = app;
    }

    @Nullable
    public String getBrowserInfo() {
        // Prefers the app's own page and falls back to the current thread's page; returns null
        // when neither is available.
        Page currentPage = app.getPage();
        if (currentPage == null) {
            currentPage = Page.getCurrent();
        }
        if (currentPage == null) {
            return null;
        }
        WebBrowser browser = currentPage.getWebBrowser();
        if (browser == null) {
            return null;
        }
        // The result looks like "<browser application>; Screen size: 1920x1080".
        StringBuilder sb = new StringBuilder();
        sb.append(browser.getBrowserApplication());
        sb.append("; Screen size: ");
        sb.append(browser.getScreenWidth()).append("x").append(browser.getScreenHeight());
        return sb.toString();
    }

    public void notify(String caption, @Nullable String description) {
        // A null, empty or whitespace-only description shows the caption alone.
        if (StringUtils.isBlank(description)) {
            app.showTrayNotification(caption);
        } else {
            app.showTrayNotificationWithCaption(caption, description);
        }
    }

    @Nullable
    public <T> T getBean(Class<T> cls) {
        // Uses findBean, so a missing bean yields null instead of an exception.
        return app.findBean(cls);
    }
}
